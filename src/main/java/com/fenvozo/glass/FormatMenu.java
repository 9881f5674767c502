/*
 * Runs a two-level menu of format choices: a View click opens the top list, picking an entry opens
 * a single-choice dialog for that setting, and OK stores the picked index and reopens the top
 * list. The same object listens to every dialog, so menuLevel tells which dialog a click came from
 * and selectedIndex carries the choice between taps.
 */
package com.fenvozo.glass;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;

import com.laapkrebrand.tv.R;

/**
 * Time-Format / Date-Format / Temperature menu.
 *
 * Stores the chosen list index in SharedPreferences "glass_format" under
 * "time_format", "date_format" or "temp_unit"; 0 means System (auto).
 */
public class FormatMenu implements View.OnClickListener, DialogInterface.OnClickListener {
    public Context context;
    /**
     * 0 is the top list; 1, 2 and 3 are the time, date and temperature choice dialogs.
     */
    public int menuLevel;
    public int selectedIndex;

    public FormatMenu(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (menuLevel == 0) {
            dialog.dismiss();

            SharedPreferences prefs = context.getSharedPreferences("glass_format", Context.MODE_PRIVATE);
            String key;

            if (which == 0) {
                menuLevel = 1;
                key = "time_format";
            } else if (which == 1) {
                menuLevel = 2;
                key = "date_format";
            } else {
                menuLevel = 3;
                key = "temp_unit";
            }

            // The stored index preselects the current choice; with nothing stored, entry 0, System
            // (auto), is checked.
            selectedIndex = prefs.getInt(key, 0);

            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Dialog_Alert);
            CharSequence[] items;

            if (menuLevel == 1) {
                builder.setTitle("Time Format");
                items = new CharSequence[]{"System (auto)", "12-hour", "24-hour"};
            } else if (menuLevel == 2) {
                builder.setTitle("Date Format");
                items = new CharSequence[]{
                    "System (auto)",
                    "24 May",
                    "24 May 2026",
                    "24/05/2026",
                    "05/24/2026"
                };
            } else {
                builder.setTitle("Temperature");
                items = new CharSequence[]{"System (auto)", "Celsius", "Fahrenheit"};
            }

            // Item taps and the OK button both come back to this listener at the new menuLevel;
            // CANCEL has no listener, so it closes without saving.
            builder.setSingleChoiceItems(items, selectedIndex, this);
            builder.setPositiveButton("OK", this);
            builder.setNegativeButton("CANCEL", null);

            AlertDialog alertDialog = builder.show();
            alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.round_dlg_bg);
            return;
        }

        // Negative "which" is the OK button: save the selection and reopen the top menu
        if (which < 0) {
            SharedPreferences prefs = context.getSharedPreferences("glass_format", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            String key;

            if (menuLevel == 1) {
                key = "time_format";
            } else if (menuLevel == 2) {
                key = "date_format";
            } else {
                key = "temp_unit";
            }

            // The key is picked from menuLevel, which still names the open choice dialog; apply
            // writes the preference asynchronously.
            editor.putInt(key, selectedIndex);
            editor.apply();

            dialog.dismiss();
            // Passing null selects the View overload, which resets menuLevel to 0 and shows the
            // top list again.
            onClick(null);
            return;
        }

        // A tap on a choice only records its index; nothing is saved until OK.
        selectedIndex = which;
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Dialog_Alert);
        builder.setTitle("Format & Units");
        menuLevel = 0;
        builder.setItems(new CharSequence[]{"Time Format", "Date Format", "Temperature"}, this);

        AlertDialog alertDialog = builder.show();
        alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.round_dlg_bg);
    }
}
