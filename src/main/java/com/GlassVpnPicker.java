package com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.laapkrebrand.tv.R;
import com.telvito.AdPopup;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import p2.b;

/**
 * The VPN picker behind the home screen's VPN pill: the panel's VPN list (api/vpn.php), and a
 * Disconnect row while a VPN of ours is connected or connecting.
 */
public class GlassVpnPicker implements Runnable, DialogInterface.OnClickListener {

    final Activity activity;
    final List<JSONObject> vpns = new ArrayList<JSONObject>();
    boolean withDisconnect;

    GlassVpnPicker(Activity activity) {
        this.activity = activity;
    }

    public static void showPicker(Activity activity) {
        if (GlassVpn.otherVpnActive(activity)) {
            Toast.makeText(activity, "Another VPN app is active: turn it off first.", Toast.LENGTH_LONG).show();
        }
        new Thread(new GlassVpnPicker(activity), "vpn-list").start();
    }

    /** Loads the list off the UI thread, then shows it. */
    @Override
    public void run() {
        try {
            String json = AdPopup.get(PanelUrl._panelUrl + "api/vpn.php?mac="
                    + URLEncoder.encode(new b(activity).x(), "UTF-8"));
            JSONArray array = new JSONArray(json == null ? "[]" : json);
            for (int i = 0; i < array.length(); i++) vpns.add(array.getJSONObject(i));
        } catch (Exception ignored) {
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                show();
            }
        });
    }

    void show() {
        if (activity.isFinishing()) return;
        withDisconnect = GlassVpn.status(activity) != 0;
        List<String> rows = new ArrayList<String>();
        for (JSONObject vpn : vpns) rows.add(vpn.optString("name"));
        if (withDisconnect) rows.add("Disconnect");
        if (rows.isEmpty()) {
            Toast.makeText(activity, "No VPN is available.", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert)
                .setTitle("VPN")
                .setItems(rows.toArray(new String[0]), this)
                .show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (which >= vpns.size()) {
            GlassVpn.disconnect(activity);
            return;
        }
        JSONObject vpn = vpns.get(which);
        GlassVpn.connect(activity, vpn.optString("name"), vpn.optString("config"),
                vpn.optString("username"), vpn.optString("password"));
    }
}
