package com.fenvozo.glass;

// Delivers a progress message to a sync callback when run.
public class ProgressRunnable implements Runnable {
    ExternalEpgManager.SyncCallback cb;
    String msg;

    public ProgressRunnable(ExternalEpgManager.SyncCallback cb, String msg) {
        this.cb = cb;
        this.msg = msg;
    }

    @Override
    public void run() {
        // A null callback makes this a no-op, so posting it is always harmless.
        if (cb != null) cb.onProgress(msg);
    }
}
