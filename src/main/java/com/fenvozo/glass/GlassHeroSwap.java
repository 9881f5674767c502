/*
 * Second half of a hero rotation: binds the result at idx into the hero card through
 * GlassHomeBinder.bindHeroAt, then fades the card back to full opacity over 500 ms, doing nothing
 * once the activity is finishing or destroyed.
 */
package com.fenvozo.glass;

import android.app.Activity;
import android.view.View;

import com.laapkrebrand.tv.R;

/** Swap the hero card content at idx, then fade back in. */
public class GlassHeroSwap implements Runnable {
    private final Activity activity;
    private final int idx;

    public GlassHeroSwap(Activity activity, int idx) {
        this.activity = activity;
        this.idx = idx;
    }

    @Override
    public void run() {
        if (activity == null) return;
        try {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            GlassHomeBinder.bindHeroAt(activity, idx);
            View hero = activity.findViewById(R.id.hero_card);
            if (hero != null) {
                hero.animate().alpha(1f).setDuration(500).start();
            }
        } catch (Throwable ignored) {}
    }
}
