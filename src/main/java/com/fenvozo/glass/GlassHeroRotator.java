/*
 * Cycles the hero card through at most the first five hero results: each run advances the shared
 * GlassHomeBinder.heroIndex, fades the card out over 500 ms, posts a GlassHeroSwap for when the
 * fade ends, and reposts itself 7.5 s later. The loop stops once the activity is finishing or
 * destroyed, or when an exception skips the repost.
 */
package com.fenvozo.glass;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.laapkrebrand.tv.R;

import org.json.JSONArray;

/**
 * Periodic hero rotator. Every 7.5s it advances heroIndex to the next
 * top-five hit, fades the hero card out, swaps in the new content, and
 * fades it back.
 */
public class GlassHeroRotator implements Runnable {
    private final Activity activity;
    private final Handler handler;

    public GlassHeroRotator(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public void run() {
        if (activity == null) return;
        try {
            if (activity.isFinishing() || activity.isDestroyed()) return;

            JSONArray heroResults = GlassHomeBinder.heroResults;
            if (heroResults != null && heroResults.length() > 0) {
                int max = heroResults.length();
                if (max > 5) max = 5;
                if (max > 0) {
                    // Example: with 8 results max is 5, so index 4 wraps to 0; the new index is
                    // written back before the swap reads it.
                    int next = GlassHomeBinder.heroIndex = (GlassHomeBinder.heroIndex + 1) % max;
                    View hero = activity.findViewById(R.id.hero_card);
                    if (hero != null) {
                        hero.animate().alpha(0f).setDuration(500).start();
                    }
                    if (handler != null) {
                        handler.postDelayed(new GlassHeroSwap(activity, next), 500);
                    }
                }
            }
            if (handler != null) handler.postDelayed(this, 7500);
        } catch (Throwable ignored) {}
    }
}
