package com.fenvozo.livestore.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.PanelUrl;
import com.fenvozo.glass.GlassQr;
import com.fenvozo.glass.LoginEpg;
import com.fenvozo.livestore.models.AppInfoModel;
import com.fenvozo.livestore.models.CategoryModel;
import com.fenvozo.livestore.models.EPGChannel;
import com.laapkrebrand.tv.R;
import com.telvito.AdPopup;
import com.telvito.QrLoader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import p2.b;
import p2.j;

/**
 * The launcher. With an account and channels stored it reloads the account and the panel's app
 * info and goes on to home, keeping the stored data when the provider does not answer; otherwise
 * it asks for the playlist, by hand or by the panel's QR code.
 */
public class LoginActivity extends Activity implements View.OnClickListener {

    static final long POLL_MS = 3000;

    EditText etServer, etUsername, etPassword;
    volatile boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!new b(this).P().isEmpty() && hasChannels()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (login() != null) loadAppInfo();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            openHome();
                        }
                    });
                }
            }, "app-info").start();
            return;
        }
        setContentView(R.layout.activity_login);
        etServer = (EditText) findViewById(R.id.et_server);
        etUsername = (EditText) findViewById(R.id.et_username);
        etPassword = (EditText) findViewById(R.id.et_password);
        LoginEpg.attach(findViewById(android.R.id.content));
        findViewById(R.id.btn_add).setOnClickListener(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                watchPanel();
            }
        }, "panel-qr").start();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    static boolean hasChannels() {
        j db = new j();
        try {
            return !db.a.S(EPGChannel.class).d().isEmpty();
        } finally {
            db.a.close();
        }
    }

    void openHome() {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    /** Add: checks the fields, saves them, and checks the account with the provider. */
    @Override
    public void onClick(View v) {
        final String server = etServer.getText().toString().trim();
        final String username = etUsername.getText().toString().trim();
        final String password = etPassword.getText().toString().trim();
        if (server.isEmpty() || username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Enter the server, username and password.", Toast.LENGTH_SHORT).show();
            return;
        }
        new b(this).saveAccount(server, username, password);
        LoginEpg.save();
        v.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String error = login();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            openHome();
                            return;
                        }
                        findViewById(R.id.btn_add).setEnabled(true);
                        Toast.makeText(LoginActivity.this, error, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }, "login").start();
    }

    /**
     * Checks the account and stores its expiry, categories, channels and the panel's app info;
     * null when done.
     */
    String login() {
        b account = new b(this);
        try {
            String reply = AdPopup.get(account.api(""));
            if (reply == null) return "The server did not answer.";
            JSONObject user = new JSONObject(reply).optJSONObject("user_info");
            if (user == null || user.optInt("auth") != 1) return "Wrong username or password.";
            String exp = user.optString("exp_date", "");
            account.saveExpiry(exp.matches("\\d+")
                    ? new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(Long.parseLong(exp) * 1000L))
                    : "");

            JSONArray cats = new JSONArray(AdPopup.get(account.api("&action=get_live_categories")));
            List<CategoryModel> categories = new ArrayList<CategoryModel>();
            Map<String, String> names = new HashMap<String, String>();
            for (int i = 0; i < cats.length(); i++) {
                JSONObject c = cats.getJSONObject(i);
                categories.add(new CategoryModel(c.getString("category_id"), c.getString("category_name")));
                names.put(c.getString("category_id"), c.getString("category_name"));
            }
            JSONArray streams = new JSONArray(AdPopup.get(account.api("&action=get_live_streams")));
            List<EPGChannel> channels = new ArrayList<EPGChannel>();
            for (int i = 0; i < streams.length(); i++) {
                JSONObject s = streams.getJSONObject(i);
                String category = s.optString("category_id");
                channels.add(new EPGChannel(s.getString("stream_id"), s.getString("name"),
                        s.optString("epg_channel_id"), category, names.get(category)));
            }
            account.saveCategories(categories);
            j db = new j();
            try {
                db.a.replaceAll(EPGChannel.class, channels);
            } finally {
                db.a.close();
            }
            loadAppInfo();
            return null;
        } catch (Exception e) {
            return "Could not load the playlist: " + e.getMessage();
        }
    }

    /** Fetches and stores the panel's app info; null when the panel did not answer. */
    AppInfoModel loadAppInfo() {
        b account = new b(this);
        try {
            String json = AdPopup.get(PanelUrl._panelUrl + "api/app.php?mac="
                    + URLEncoder.encode(account.x(), "UTF-8"));
            if (json == null) return null;
            AppInfoModel info = new AppInfoModel(new JSONObject(json));
            account.saveAppInfo(json);
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    /** Shows the QR for the next playlist id and, when the panel gets one, fills the fields. */
    void watchPanel() {
        AppInfoModel info = loadAppInfo();
        if (info == null) return;
        int max = GlassQr.maxId(info.getUrls());
        showQr(info, max);
        while (!destroyed) {
            try {
                Thread.sleep(POLL_MS);
                HttpURLConnection c = (HttpURLConnection) new URL(PanelUrl._panelUrl
                        + "api/device/urls.php?mac=" + URLEncoder.encode(new b(this).x(), "UTF-8")).openConnection();
                c.setConnectTimeout(8000);
                c.setReadTimeout(10000);
                int latest;
                try (InputStream in = c.getInputStream()) {
                    latest = GlassQr.readInt(in);
                } finally {
                    c.disconnect();
                }
                if (latest <= max) continue;
                AppInfoModel fresh = loadAppInfo();
                if (fresh == null) continue;
                max = GlassQr.maxId(fresh.getUrls());
                showQr(fresh, max);
                for (final AppInfoModel.UrlModel url : fresh.getUrls()) {
                    if (!url.getId().equals(String.valueOf(latest))) continue;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            etServer.setText(url.getUrl());
                            etUsername.setText(url.getUsername());
                            etPassword.setText(url.getPassword());
                        }
                    });
                }
            } catch (Exception ignored) {
            }
        }
    }

    void showQr(final AppInfoModel info, final int max) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                QrLoader.load(findViewById(R.id.qr_view), info, String.valueOf(max + 1));
            }
        });
    }
}
