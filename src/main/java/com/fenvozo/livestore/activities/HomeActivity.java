package com.fenvozo.livestore.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.GlassVpnIndicator;
import com.fenvozo.glass.EpgSettingDialog;
import com.fenvozo.glass.ExternalEpgManager;
import com.fenvozo.glass.FormatMenu;
import com.fenvozo.glass.GlassClock;
import com.fenvozo.glass.GlassExpiry;
import com.fenvozo.glass.GlassHomeBinder;
import com.fenvozo.glass.GlassUpdate;
import com.fenvozo.glass.SportsChannelMatcher;
import com.fenvozo.glass.SportsMatchClickListener;
import com.laapkrebrand.tv.R;
import com.telvito.AdPopup;
import com.telvito.HomeBackdropLoader;
import com.telvito.ThemeChooser;
import com.telvito.ThemeSettings;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

import p2.Initializer;
import p2.b;

public class HomeActivity extends Activity implements View.OnClickListener {

    final GlassClock clock = new GlassClock(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ThemeChooser.layoutFor(this));
        HomeBackdropLoader.load(this);
        GlassVpnIndicator.attach(this);
        GlassHomeBinder.bind(this);
        GlassUpdate.showUpdateIfNewer(this, new Initializer(this).appInfo());
        AdPopup.schedule(this);
        ExternalEpgManager.maybeAutoSync(this);
        SportsChannelMatcher.prewarm();
        String expiry = GlassExpiry.fmt(this, new b(this).expiry());
        ((TextView) findViewById(R.id.txt_expiry)).setText(expiry.isEmpty() ? "" : "Expires " + expiry);
        findViewById(R.id.ly_sports).setOnClickListener(this);
        findViewById(R.id.btn_epg).setOnClickListener(this);
        findViewById(R.id.btn_search).setOnClickListener(new SportsMatchClickListener(this));
        findViewById(R.id.btn_format).setOnClickListener(new FormatMenu(this));
        findViewById(R.id.btn_theme).setOnClickListener(new ThemeSettings(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        GlassHomeBinder.refresh(this);
        clock.start();
    }

    @Override
    protected void onPause() {
        clock.stop();
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ly_sports) {
            startActivity(new Intent(this, SportsWebActivity.class));
        } else {
            EpgSettingDialog.show(this);
        }
    }

    /**
     * Records the movie or series first in the recent list and opens its stream: a movie directly,
     * a series at its first episode.
     */
    public void glassOpenRecent(final JSONObject item) {
        GlassHomeBinder.remember(this, item);
        GlassHomeBinder.bindRecent(this);
        final b account = new b(this);
        if (!item.has("series_id")) {
            play(account.stream("movie", item.optString("stream_id") + "."
                    + item.optString("container_extension", "mp4")));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = null;
                try {
                    JSONObject info = new JSONObject(AdPopup.get(account.api(
                            "&action=get_series_info&series_id=" + item.optString("series_id"))));
                    JSONObject seasons = info.getJSONObject("episodes");
                    String first = null;
                    for (Iterator<String> it = seasons.keys(); it.hasNext(); ) {
                        String season = it.next();
                        if (first == null || Integer.parseInt(season) < Integer.parseInt(first)) first = season;
                    }
                    JSONObject episode = ((JSONArray) seasons.get(first)).getJSONObject(0);
                    url = account.stream("series", episode.getString("id") + "."
                            + episode.optString("container_extension", "mp4"));
                } catch (Exception ignored) {
                }
                final String stream = url;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (stream != null) play(stream);
                        else Toast.makeText(HomeActivity.this, "This series has no episodes.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }, "series-info").start();
    }

    void play(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No video player is installed.", Toast.LENGTH_SHORT).show();
        }
    }
}
