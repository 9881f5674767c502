package com.fenvozo.glass;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.fenvozo.livestore.apps.LTVApp;
import com.fenvozo.livestore.models.AppInfoModel;

// Shows an update dialog when AppInfoModel.app_version > LTVApp.versionName. Runs once per
// process (static guard). The positive button opens the APK link
// (Uri.parse(url) -> Intent.ACTION_VIEW + FLAG_ACTIVITY_NEW_TASK -> startActivity).
public class GlassUpdate implements DialogInterface.OnClickListener {

    // One-shot guard. Set true the first time the dialog is built.
    public static boolean shown;

    private final Context ctx;
    private final String url;

    public GlassUpdate(Context ctx, String url) {
        this.ctx = ctx;
        this.url = url;
    }

    /**
     * Shows the update dialog once if {@code info.getApp_version() > LTVApp.versionName}
     * (Double.parseDouble both sides, missing/unparseable -> 0) and an APK link is set.
     */
    public static void showUpdateIfNewer(Context context, AppInfoModel info) {
        // Once set, shown stays true for the process, so a later call with a newer version still
        // shows nothing.
        if (shown || context == null || info == null) return;

        // A version that fails to parse counts as 0; with both at 0 the check 0 > 0 fails and no
        // dialog appears.
        double current = 0;
        try {
            current = Double.parseDouble(LTVApp.versionName);
        } catch (Throwable ignored) {
        }

        double newv = 0;
        try {
            newv = Double.parseDouble(info.getApp_version());
        } catch (Throwable ignored) {
        }

        // Numeric compare, so "1.10" parses to 1.1 and is older than "1.9"; versions with two dots
        // do not parse and become 0.
        if (newv > current) {
            final String url = info.getApk_link();
            // No link means no dialog, and shown stays false so a later call can still show one.
            if (url == null || url.length() == 0) return;
            // Positive opens `url`, negative dismisses, not cancelable.
            shown = true;
            new AlertDialog.Builder(context)
                    .setTitle("Update Available")
                    .setMessage("A new version of the app is available.")
                    .setCancelable(false)
                    .setPositiveButton("Update Now", new GlassUpdate(context, url))
                    .setNegativeButton("Later", null)
                    .show();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (url != null) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                // Needed because ctx may be a non-Activity context.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A missing handler for the URL is swallowed, leaving the dialog closed with no
                // feedback.
                ctx.startActivity(i);
            } catch (Throwable ignored) {
            }
        }
    }
}
