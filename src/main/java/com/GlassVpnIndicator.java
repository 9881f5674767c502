package com;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.laapkrebrand.tv.R;

/**
 * "VPN" pill on Glass's home screen, next to the weather. State is
 * polled and shown with the connected background while connected.
 * Clicking it opens the VPN picker.
 */
public class GlassVpnIndicator implements Runnable, View.OnClickListener {

    /** Safe to call multiple times (idempotent via findViewById). */
    public static void attach(Activity activity) {
        // The fixed id marks an existing pill. A second call on the same activity adds nothing and
        // starts no second polling loop.
        if (activity.findViewById(R.id.ly_vpn) != null) return;

        TextView tv = new TextView(activity);
        tv.setId(R.id.ly_vpn);
        tv.setText("VPN");
        tv.setTextColor(0xFFFFFFFF);
        tv.setTextSize(10);
        tv.setGravity(Gravity.CENTER);
        float density = activity.getResources().getDisplayMetrics().density;
        int padH = (int) (10 * density);
        int padV = (int) (4 * density);
        tv.setPadding(padH, padV, padH, padV);
        tv.setFocusable(true);
        tv.setClickable(true);

        GlassVpnIndicator self = new GlassVpnIndicator();
        self.mActivity = activity;
        self.mView = tv;

        tv.setOnClickListener(self);
        // getIdentifier returns 0 when a drawable is missing, and setBackgroundResource(0) leaves
        // the pill with no background.
        self.mBgIdle = activity.getResources().getIdentifier("home_tile_rounded_bg", "drawable", activity.getPackageName());
        self.mBgGreen = activity.getResources().getIdentifier("glass_vpn_connected_bg", "drawable", activity.getPackageName());
        tv.setBackgroundResource(self.mBgIdle);

        // Lock icon before the text, if the drawable exists.
        int lockRes = activity.getResources().getIdentifier("vpn", "drawable", activity.getPackageName());
        if (lockRes != 0) {
            Drawable lock = activity.getDrawable(lockRes);
            if (lock != null) {
                // For example, at density 2.0 the icon is 26 px square with 12 px of padding.
                int iconPx = (int) (13 * density);
                lock.setBounds(0, 0, iconPx, iconPx);
                tv.setCompoundDrawablesRelative(lock, null, null, null);
                tv.setCompoundDrawablePadding((int) (6 * density));
            }
        }

        // Sit as the first child of the weather temp's row; without it,
        // float at the top end of the content.
        int tempId = activity.getResources().getIdentifier("weather_temp", "id", activity.getPackageName());
        View temp = tempId != 0 ? activity.findViewById(tempId) : null;
        ViewParent parent = temp != null ? temp.getParent() : null;

        // The layout params assume the weather row is a LinearLayout. Index 0 puts the pill before
        // the temperature.
        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd((int) (6 * density));
            lp.gravity = Gravity.CENTER_VERTICAL;
            tv.setLayoutParams(lp);
            group.addView(tv, 0);
        } else {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.END | Gravity.TOP;
            int m = (int) (16 * density);
            lp.setMargins(m, m, m, m);
            // Fallback overlay in the top-end corner of the content frame, with a 16 dp margin on
            // every side.
            activity.addContentView(tv, lp);
        }

        // D-pad: UP from ly_live and DOWN from this pill both lead to
        // btn_watch.
        int liveId = activity.getResources().getIdentifier("ly_live", "id", activity.getPackageName());
        if (liveId != 0) {
            View live = activity.findViewById(liveId);
            if (live != null) {
                // Set only when ly_live exists, so the pill gets its down link only on layouts
                // that have that view.
                live.setNextFocusUpId(R.id.btn_watch);
                tv.setNextFocusDownId(R.id.btn_watch);
            }
        }

        // The first poll runs after layout; run() then schedules the following ones.
        tv.post(self);
    }

    @Override
    public void onClick(View v) {
        GlassVpnPicker.showPicker(mActivity);
    }

    // Poll every 2s so it tracks connect/disconnect without events.
    Activity mActivity;
    TextView mView;
    int mBgIdle, mBgGreen;

    @Override
    public void run() {
        TextView tv = mView;
        // The loop ends for good once the view is detached. It is not restarted if the view is
        // attached again.
        if (!tv.isAttachedToWindow()) return;
        int s = GlassVpn.status(mActivity);
        // Only the connected state gets the green background; connecting and disconnected share
        // the idle one.
        tv.setBackgroundResource(s == 2 ? mBgGreen : mBgIdle);
        if (s == 2) {
            tv.setText(GlassVpn.label());
        } else if (s == 1) {
            tv.setText("Connecting...");
        } else {
            tv.setText("VPN");
        }
        tv.postDelayed(this, 2000);
    }
}
