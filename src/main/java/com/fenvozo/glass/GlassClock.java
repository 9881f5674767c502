package com.fenvozo.glass;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.TextView;

import com.laapkrebrand.tv.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The home header's time and date, in the formats chosen in FormatMenu ("glass_format"); 0,
 * System, follows the device. Redraws each minute while home is shown and when a choice is saved.
 */
public class GlassClock implements Runnable, SharedPreferences.OnSharedPreferenceChangeListener {
    /** The patterns by the menus' list indexes; index 0 is the device's own format. */
    static final String[] TIME_PATTERNS = {null, "h:mm a", "HH:mm"};
    static final String[] DATE_PATTERNS = {null, "d MMM", "d MMM yyyy", "dd/MM/yyyy", "MM/dd/yyyy"};

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public GlassClock(Activity activity) {
        this.activity = activity;
    }

    SharedPreferences prefs() {
        return activity.getSharedPreferences("glass_format", Context.MODE_PRIVATE);
    }

    public void start() {
        prefs().registerOnSharedPreferenceChangeListener(this);
        run();
    }

    public void stop() {
        prefs().unregisterOnSharedPreferenceChangeListener(this);
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        Date now = new Date();
        int time = prefs().getInt("time_format", 0);
        int date = prefs().getInt("date_format", 0);
        ((TextView) activity.findViewById(R.id.txt_time)).setText((time == 0 ? DateFormat.getTimeFormat(activity)
                : new SimpleDateFormat(TIME_PATTERNS[time], Locale.getDefault())).format(now));
        ((TextView) activity.findViewById(R.id.txt_date)).setText((date == 0 ? DateFormat.getDateFormat(activity)
                : new SimpleDateFormat(DATE_PATTERNS[date], Locale.getDefault())).format(now));
        handler.removeCallbacks(this);
        // Due again at the start of the next minute.
        handler.postDelayed(this, 60000 - now.getTime() % 60000);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        run();
    }
}
