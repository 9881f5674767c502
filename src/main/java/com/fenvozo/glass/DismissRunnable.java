/*
 * Wraps a dialog dismissal in a Runnable so it can be posted or delayed; a null dialog is ignored.
 */
package com.fenvozo.glass;

import android.app.Dialog;

/** Dismisses a Dialog when run. */
public class DismissRunnable implements Runnable {

    Dialog dialog;

    public DismissRunnable(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        if (dialog != null) dialog.dismiss();
    }
}
