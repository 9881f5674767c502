package com.fenvozo.livestore.activities.mobile;

import com.fenvozo.livestore.activities.LiveActivity;

/** The live player on phones; the same screen as on a TV. */
public class LiveMobileActivity extends LiveActivity {
}
