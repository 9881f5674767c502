package com.fenvozo.glass;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.laapkrebrand.tv.R;

import java.lang.ref.WeakReference;

/**
 * External EPG URL field on the login screen.
 */
public class LoginEpg {
    static final String TAG = "LoginEpg";

    /** Tag on the EPG EditText inside the login layout, found by findViewWithTag. */
    static final String FIELD_TAG = "glass_epg";
    /** Id of the Add button below the EPG field. */
    static final int ID_ADD = R.id.btn_add;
    /** Ids of the username/password fields above the EPG field. */
    static final int ID_USERNAME = R.id.et_username;
    static final int ID_PASSWORD = R.id.et_password;
    /** The EPG EditText found by attach(), read by save(). */
    static WeakReference<EditText> field = new WeakReference<EditText>(null);

    /** Finds the EPG EditText in the login layout (may be absent), pre-fills it with the
     * saved URL and wires its focus navigation. */
    public static void attach(View container) {
        if (container == null) return;
        try {
            View v = container.findViewWithTag(FIELD_TAG);
            if (v instanceof EditText) {
                EditText et = (EditText) v;
                field = new WeakReference<EditText>(et);
                // Focus links refer to ids, so a field without one gets a generated id before any
                // link uses it.
                if (et.getId() == View.NO_ID) {
                    et.setId(View.generateViewId());
                }
                // If an external EPG url is already saved, pre-fill the empty box.
                String cur = ExternalEpgManager.getExternalUrl(container.getContext());
                // Only an empty box is filled, so text the user already typed is kept when
                // attach() runs again.
                if (cur != null && !cur.isEmpty() && et.getText().length() == 0) {
                    et.setText(cur);
                }
                // Focus chain:
                //   username ─down→ epg ; password ─down→ epg
                //   epg ─up→ username ; epg ─down→ Add ; Add ─up→ epg
                //   epg ─left/right→ stay
                View user = container.findViewById(ID_USERNAME);
                View pwd = container.findViewById(ID_PASSWORD);
                View add = container.findViewById(ID_ADD);
                if (user != null) user.setNextFocusDownId(et.getId());
                if (pwd != null) pwd.setNextFocusDownId(et.getId());
                // Links are set one by one so a missing username, password or Add view only drops
                // its own links.
                if (user != null) et.setNextFocusUpId(user.getId());
                if (add != null) {
                    et.setNextFocusDownId(add.getId());
                    add.setNextFocusUpId(et.getId());
                }
                // Pointing left and right at itself keeps D-pad sideways presses inside the field.
                et.setNextFocusLeftId(et.getId());
                et.setNextFocusRightId(et.getId());
            }
        } catch (Throwable t) {
            Log.e(TAG, "attach failed", t);
        }
    }

    /** Persists the URL entered in the EPG box and schedules a sync.
     * A blank box clears the saved URL; a non-http(s) URL is ignored with a toast. */
    public static void save() {
        try {
            EditText et = field.get();
            if (et == null) return;
            Context ctx = et.getContext();
            String raw = et.getText().toString().trim();
            // After trim, whitespace alone counts as blank and clears the saved URL.
            if (raw.isEmpty()) {
                ExternalEpgManager.setExternalUrl(ctx, "");
                return;
            }
            if (!raw.matches("(?i)^https?://.+")) {
                Toast.makeText(ctx, "EPG URL ignored: it must start with http:// or https://", Toast.LENGTH_LONG).show();
                return;
            }
            ExternalEpgManager.setUrlAndScheduleSync(ctx, raw);
        } catch (Throwable t) {
            Log.e(TAG, "save failed", t);
        }
    }
}
