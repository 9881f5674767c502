/*
 * Stores a sync result and, when run, passes it to the callback's onComplete; with a null
 * callback, running it does nothing.
 */
package com.fenvozo.glass;

/** Notifies a SyncCallback with completion status. */
public class CompleteRunnable implements Runnable {

    ExternalEpgManager.SyncCallback cb;
    boolean success;
    String msg;

    public CompleteRunnable(ExternalEpgManager.SyncCallback cb, boolean success, String msg) {
        this.cb = cb;
        this.success = success;
        this.msg = msg;
    }

    @Override
    public void run() {
        if (cb != null) cb.onComplete(success, msg);
    }
}
