/*
 * Builds an EPG settings dialog in code and saves what the user picks: a source URL and one of
 * three source modes, stored through ExternalEpgManager. show creates an instance and showDialog
 * lays out the views, loads the current URL and mode, and opens the dialog. The Save button
 * validates the URL, stores both values, closes the dialog and starts a background sync when an
 * EPG source is set. onProgress and onComplete, the SyncCallback methods, update the status line
 * and, on success, close the dialog after a short delay.
 */
package com.fenvozo.glass;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * EPG Settings Dialog.
 */
public class EpgSettingDialog implements View.OnClickListener, ExternalEpgManager.SyncCallback {
    Activity activity;
    /**
     * Stays null until showDialog runs; the nested DismissRunnable reads it at the moment it runs.
     */
    Dialog dialog;
    
    // UI Elements
    EditText edtUrl;
    /**
     * These views are set only by showDialog; onClick and onSaveClicked assume it has run, while
     * the callbacks null-check them.
     */
    RadioGroup rgMode;
    RadioButton rbProvider, rbExternal, rbBoth;
    TextView txtStatus;
    Button btnSave, btnCancel;
    ProgressBar progressBar;

    public EpgSettingDialog(Activity act) {
        this.activity = act;
    }

    public static void show(Activity act) {
        if (act == null || act.isFinishing()) return;
        new EpgSettingDialog(act).showDialog();
    }

    /**
     * Posted from onComplete; it holds the settings object rather than a Dialog, so it dismisses
     * whatever dialog that object holds when it runs.
     */
    public static class DismissRunnable implements Runnable {
        EpgSettingDialog dlg;
        public DismissRunnable(EpgSettingDialog dlg) { this.dlg = dlg; }
        @Override
        public void run() {
            if (dlg != null && dlg.dialog != null) {
                dlg.dialog.dismiss();
            }
        }
    }

    public void showDialog() {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Wrapping the form in a ScrollView lets it scroll when the window is too short for all
        // rows.
        ScrollView scrollParent = new ScrollView(activity);
        scrollParent.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Main Layout
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = dp2px(activity, 20);
        layout.setPadding(pad, pad, pad, pad);
        applyBg(layout, "round_dlg_bg", "#ff1c1f26");
        
        // 1. Title
        TextView txtTitle = new TextView(activity);
        txtTitle.setText("EPG Settings");
        txtTitle.setTextSize(18f);
        txtTitle.setTextColor(Color.WHITE);
        txtTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(txtTitle);

        View divider = new View(activity);
        // A 1 dp high, full-width view with 10 dp above and 15 dp below draws the rule under the
        // title.
        LinearLayout.LayoutParams lpDiv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp2px(activity, 1));
        lpDiv.setMargins(0, dp2px(activity, 10), 0, dp2px(activity, 15));
        divider.setLayoutParams(lpDiv);
        divider.setBackgroundColor(Color.parseColor("#ff444444"));
        layout.addView(divider);

        // 2. EPG URL (.xml / .xml.gz)
        TextView txtUrlLabel = new TextView(activity);
        txtUrlLabel.setText("External EPG URL (.xml or .xml.gz):");
        txtUrlLabel.setTextSize(13f);
        txtUrlLabel.setTextColor(Color.parseColor("#ffcccccc"));
        layout.addView(txtUrlLabel);

        edtUrl = new EditText(activity);
        LinearLayout.LayoutParams lpUrl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp2px(activity, 40));
        lpUrl.setMargins(0, dp2px(activity, 5), 0, dp2px(activity, 15));
        edtUrl.setLayoutParams(lpUrl);
        edtUrl.setHint("http://example.com/epg.xml");
        edtUrl.setHintTextColor(Color.parseColor("#ff888888"));
        edtUrl.setTextColor(Color.WHITE);
        edtUrl.setTextSize(13f);
        edtUrl.setPadding(dp2px(activity, 10), 0, dp2px(activity, 10), 0);
        applyBg(edtUrl, "item_edit_bg", "#ff2a2e39");
        edtUrl.setSingleLine(true);
        layout.addView(edtUrl);

        // 3. EPG Mode (Radio Group)
        TextView txtModeLabel = new TextView(activity);
        txtModeLabel.setText("EPG Source Mode:");
        txtModeLabel.setTextSize(13f);
        txtModeLabel.setTextColor(Color.parseColor("#ffcccccc"));
        layout.addView(txtModeLabel);

        rgMode = new RadioGroup(activity);
        rgMode.setOrientation(RadioGroup.VERTICAL);
        LinearLayout.LayoutParams lpRg = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpRg.setMargins(0, dp2px(activity, 5), 0, dp2px(activity, 15));
        rgMode.setLayoutParams(lpRg);

        rbProvider = new RadioButton(activity);
        rbProvider.setText("Provider EPG Only");
        rbProvider.setTextColor(Color.WHITE);
        rbProvider.setTextSize(13f);

        rbExternal = new RadioButton(activity);
        rbExternal.setText("External EPG Only");
        rbExternal.setTextColor(Color.WHITE);
        rbExternal.setTextSize(13f);

        rbBoth = new RadioButton(activity);
        rbBoth.setText("Both (Provider + External)");
        rbBoth.setTextColor(Color.WHITE);
        rbBoth.setTextSize(13f);

        // Adding the three buttons to one RadioGroup makes them mutually exclusive; their order
        // matches mode values 0, 1 and 2.
        rgMode.addView(rbProvider);
        rgMode.addView(rbExternal);
        rgMode.addView(rbBoth);
        layout.addView(rgMode);

        // 4. Status Info / Last Update Time
        txtStatus = new TextView(activity);
        txtStatus.setTextSize(12f);
        txtStatus.setTextColor(Color.parseColor("#ffb9a8e0"));
        txtStatus.setGravity(Gravity.CENTER_HORIZONTAL);
        // While a sync is flagged as running the status says so; otherwise it shows the last sync
        // time read from ExternalEpgManager.
        String statusTxt = ExternalEpgManager.syncRunning ? "EPG is downloading in the background..." : "Last updated: " + ExternalEpgManager.getLastSyncText(activity) + "  •  updates automatically every 12 hours";
        txtStatus.setText(statusTxt);
        layout.addView(txtStatus);

        // 5. ProgressBar
        progressBar = new ProgressBar(activity);
        LinearLayout.LayoutParams lpPb = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpPb.gravity = Gravity.CENTER_HORIZONTAL;
        lpPb.setMargins(0, dp2px(activity, 10), 0, dp2px(activity, 10));
        progressBar.setLayoutParams(lpPb);
        // Starts hidden; onComplete hides it again when a sync finishes.
        progressBar.setVisibility(View.GONE);
        layout.addView(progressBar);

        // 6. Buttons
        LinearLayout btnLayout = new LinearLayout(activity);
        btnLayout.setOrientation(LinearLayout.HORIZONTAL);
        btnLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams lpBtnLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpBtnLayout.setMargins(0, dp2px(activity, 15), 0, 0);
        btnLayout.setLayoutParams(lpBtnLayout);

        btnSave = new Button(activity);
        btnSave.setText("Save");
        btnSave.setTextColor(Color.WHITE);
        applyBg(btnSave, "btn_fav_bg", "#ff2979ff");

        btnCancel = new Button(activity);
        btnCancel.setText("Cancel");
        btnCancel.setTextColor(Color.WHITE);
        applyBg(btnCancel, "btn_fav_bg", "#ff666666");

        // Width 0 with weight 1 on both buttons splits the row evenly; Save's 10 dp right margin
        // is the gap between them.
        LinearLayout.LayoutParams lpBtn1 = new LinearLayout.LayoutParams(
                0, dp2px(activity, 38), 1f);
        lpBtn1.setMargins(0, 0, dp2px(activity, 10), 0);
        btnSave.setLayoutParams(lpBtn1);

        LinearLayout.LayoutParams lpBtn2 = new LinearLayout.LayoutParams(
                0, dp2px(activity, 38), 1f);
        btnCancel.setLayoutParams(lpBtn2);

        btnLayout.addView(btnSave);
        btnLayout.addView(btnCancel);
        layout.addView(btnLayout);

        scrollParent.addView(layout);
        dialog.setContentView(scrollParent);

        // Adjust window size
        if (dialog.getWindow() != null) {
            // The window is fixed at 360 dp wide and its own background cleared, so only the
            // layout's background is drawn behind the form.
            dialog.getWindow().setLayout(dp2px(activity, 360), ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Initialize values (mode: 0 = provider, 1 = external, 2 = both)
        String curUrl = ExternalEpgManager.getExternalUrl(activity);
        edtUrl.setText(curUrl);
        int mode = ExternalEpgManager.getEpgMode(activity);
        // Any mode other than 0 or 1, including an unexpected stored value, checks Both.
        if (mode == 0) rbProvider.setChecked(true);
        else if (mode == 1) rbExternal.setChecked(true);
        else rbBoth.setChecked(true);

        btnSave.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        // Each control is made focusable so key navigation can move between them.
        for (View v : new View[]{edtUrl, rbProvider, rbExternal, rbBoth, btnSave, btnCancel}) {
            v.setFocusable(true);
        }

        dialog.show();
        // Focus is requested only after show, once the views are attached to the dialog's window.
        btnSave.requestFocus();
    }

    @Override
    public void onClick(View v) {
        if (v == btnSave) {
            onSaveClicked();
        } else if (v == btnCancel) {
            if (dialog != null) dialog.dismiss();
        }
    }

    void onSaveClicked() {
        String urlStr = edtUrl.getText().toString().trim();
        int mode;
        // showDialog always checks one button, so the final else stands for Both.
        if (rbProvider.isChecked()) mode = 0;
        else if (rbExternal.isChecked()) mode = 1;
        else mode = 2;

        if (!urlStr.isEmpty() && !urlStr.matches("(?i)^https?://.+")) {
            Toast.makeText(activity, "Enter a full EPG URL starting with http:// or https://",
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The old URL must be read before setExternalUrl overwrites it, or the change check below
        // would always compare equal values.
        String oldUrl = ExternalEpgManager.getExternalUrl(activity);
        ExternalEpgManager.setExternalUrl(activity, urlStr);
        ExternalEpgManager.setEpgMode(activity, mode);

        if (dialog != null) dialog.dismiss();

        // Schedule sync if external/both is used and the URL has changed
        if (ExternalEpgManager.hasEpgSource(activity)) {
            // Whenever a source is set, an immediate background sync follows;
            // setUrlAndScheduleSync is called first only for a changed, non-empty URL in mode 1 or
            // 2. Example: the same URL in mode 2 skips the schedule call but still syncs now.
            if (!urlStr.isEmpty() && mode != 0 && !urlStr.equals(oldUrl)) {
                ExternalEpgManager.setUrlAndScheduleSync(activity, urlStr);
            }
            // Trigger immediate background sync
            ExternalEpgManager.syncNowInBackground(activity);
        } else {
            Toast.makeText(activity, "EPG Settings saved.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onProgress(String message) {
        if (txtStatus != null) {
            txtStatus.setText(message);
        }
    }

    @Override
    public void onComplete(boolean success, String message) {
        // Controls are re-enabled and the spinner hidden whatever the outcome; each view is
        // null-checked, so a callback before showDialog changes nothing.
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        if (btnSave != null) btnSave.setEnabled(true);
        if (btnCancel != null) btnCancel.setEnabled(true);

        if (txtStatus != null) {
            // On success the status turns green and the dialog closes 1200 ms later; new
            // DismissRunnable(this) resolves to the nested class taking this object, not the
            // top-level one taking a Dialog. A failure leaves the dialog open with the error in
            // red.
            if (success) {
                txtStatus.setTextColor(Color.parseColor("#ff00e676")); // Success Green
                txtStatus.setText("Success: " + message);
                // Show Toast confirmation
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                // Automatically close the dialog after a short delay
                btnSave.postDelayed(new DismissRunnable(this), 1200);
            } else {
                txtStatus.setTextColor(Color.parseColor("#ffff5252")); // Error Red
                txtStatus.setText("Error: " + message);
            }
        }
    }

    /**
     * Looks the drawable up by name at run time: a resource id of 0 means no such drawable, and
     * that or any lookup exception falls through to the fallback, which must be a color string
     * Color.parseColor accepts, such as #AARRGGBB.
     */
    void applyBg(View v, String drawableName, String fallbackColor) {
        try {
            int resId = activity.getResources().getIdentifier(drawableName, "drawable", activity.getPackageName());
            if (resId != 0) {
                v.setBackgroundResource(resId);
                return;
            }
        } catch (Exception e) {}
        v.setBackgroundColor(Color.parseColor(fallbackColor));
    }

    /**
     * Converts dp to pixels rounded to nearest: 20 dp at density 2.625 is 52.5 + 0.5, giving 53
     * px. Without a context a density of 2 is assumed, so 20 dp becomes 40 px.
     */
    int dp2px(Context ctx, float dp) {
        if (ctx == null) return (int)(dp * 2f);
        float density = ctx.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
