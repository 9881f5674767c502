/*
 * Serves as both the theme button's click listener and the dialog's choice listener. The button
 * opens a single-choice list, and a pick stores the theme locally, starts a thread that reports it
 * to the panel, and recreates the activity so the new layout shows at once. Themes are numbered
 * from 1, while dialog rows start at 0.
 */
package com.telvito;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

import com.PanelUrl;
import com.laapkrebrand.tv.R;

import java.net.URLEncoder;

import p2.b;

/** The home screen's theme picker: a pick is kept locally, sent to the panel, and shown at once. */
public class ThemeSettings implements View.OnClickListener, DialogInterface.OnClickListener {

    final Activity activity;

    public ThemeSettings(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Makes one row per ThemeChooser.LAYOUTS element, labelled from 1, so three layouts give
        // Theme 1, Theme 2 and Theme 3.
        String[] themes = new String[ThemeChooser.LAYOUTS.length];
        for (int i = 0; i < themes.length; i++) themes[i] = "Theme " + (i + 1);
        new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert)
                .setTitle("Theme")
                .setSingleChoiceItems(themes, ThemeChooser.currentTheme(activity) - 1, this)
                .setNegativeButton("CANCEL", null)
                .show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        int theme = which + 1;
        ThemeChooser.setLocalTheme(activity, theme);
        // The network call runs off the UI thread and gets the application context, so it does not
        // hold the activity that recreate() is about to replace.
        new Thread(new SaveToPanel(activity.getApplicationContext(), theme), "theme-save").start();
        activity.recreate();
    }

    /** Sends the device's theme to the panel (api/device/theme.php). */
    public static class SaveToPanel implements Runnable {
        final Context context;
        final int theme;

        public SaveToPanel(Context context, int theme) {
            this.context = context;
            this.theme = theme;
        }

        @Override
        public void run() {
            try {
                // The device id from b.x() is URL-encoded because its colons are reserved in URLs.
                // A null reply is only logged, and the local choice stands either way.
                String reply = AdPopup.get(PanelUrl._panelUrl + "api/device/theme.php?mac="
                        + URLEncoder.encode(new b(context).x(), "UTF-8") + "&theme=" + theme);
                if (reply == null) Log.d("GLASS_THEME", "The panel did not take theme " + theme);
            } catch (Exception e) {
                Log.d("GLASS_THEME", e.toString());
            }
        }
    }
}
