/*
 * Picks one ad from a JSON list fetched over HTTP and shows it once per process as a modal dialog
 * that closes itself. schedule starts a background Loader thread. Loader fetches the list or falls
 * back to a cached copy, walks it from a stored rotation index, and downloads the first ad that is
 * in its date window and whose image decodes. It then posts a Show runnable to the main looper,
 * which builds the card views, shows the dialog and runs a one-second countdown that dismisses it.
 * The rotation index and the cached list share one SharedPreferences file.
 */
package com.telvito;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows one ad (image) as a centered modal dialog.
 * Rotates through the list served by the panel's ads.php. All network work is
 * off the UI thread, the image loads before anything is shown, and any failure
 * silently does nothing.
 */
public class AdPopup {

    /**
     * Log tag used by both the loader and the dialog for their failure messages.
     */
    static final String TAG = "GlassAds";
    /**
     * SharedPreferences file name. It holds the last response that looked like a JSON array
     * (KEY_LIST) and the index to try first on the next run (KEY_NEXT).
     */
    static final String PREFS = "glass_ads";
    static final String KEY_LIST = "cached_list";
    static final String KEY_NEXT = "next_index";
    /**
     * Countdown length; the dialog dismisses itself after this many one-second ticks.
     */
    static final int SHOW_SECONDS = 6;

    /**
     * Static, so it resets only when the process restarts. It is set before any network work, so a
     * run whose load fails does not try again until the next launch.
     */
    static boolean shownThisRun = false;

    /** Entry point. */
    public static void schedule(Activity act) {
        if (shownThisRun || act == null) return;
        shownThisRun = true;                       // once per app run (re-appears next launch)
        // The list fetch and the image download block, so they run on a named worker thread, and
        // Loader posts back to the UI thread itself.
        new Thread(new Loader(act), "glass-ads").start();
    }

    /**
     * Background half. It returns without showing anything when no list is available, the list is
     * empty, or no entry qualifies. Any exception, including a JSON parse error from a corrupt
     * cached list, is logged and swallowed.
     */
    public static class Loader implements Runnable {
        final Activity act;
        public Loader(Activity a) { act = a; }

        @Override public void run() {
            try {
                final SharedPreferences sp =
                        act.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);

                // 1) get the ad list: fresh from the panel, else cached copy
                String json = get((String) Class.forName("com.PanelUrl").getField("_panelUrl").get(null)
                        + "api/ads.php");
                // Only a response that starts with '[' replaces the cache; a null result or any
                // other text leaves the cache as it is and uses the stored copy.
                if (json != null && json.trim().startsWith("[")) {
                    sp.edit().putString(KEY_LIST, json.trim()).apply();
                } else {
                    json = sp.getString(KEY_LIST, null);   // offline fallback
                }
                if (json == null) return;
                JSONArray arr = new JSONArray(json);
                if (arr.length() == 0) return;

                // The modulo keeps a stored index valid when the list has shrunk. For example,
                // next_index 5 with 3 ads gives 2, and the loop then tries 2, 0, 1, each entry at
                // most once.
                int idx = sp.getInt(KEY_NEXT, 0) % arr.length();
                // Seconds since the epoch, so the start and end fields are compared as Unix
                // seconds.
                long now = System.currentTimeMillis() / 1000;

                // 2) find next active ad that loads; skip expired/end-date ones
                for (int n = 0; n < arr.length(); n++) {
                    int i = (idx + n) % arr.length();
                    JSONObject o = arr.optJSONObject(i);
                    if (o == null) continue;
                    // A zero or missing start or end means no bound on that side; the end time
                    // itself already counts as ended.
                    long start = o.optLong("start", 0);
                    long end   = o.optLong("end", 0);
                    if (start > 0 && now < start) continue;   // not started yet
                    if (end   > 0 && now >= end)  continue;   // already ended

                    Ad ad = new Ad();
                    ad.title = o.optString("title", "").trim();
                    ad.url   = o.optString("url", "").trim();
                    // Only absolute http or https URLs with no whitespace are fetched, and the
                    // scheme match ignores case.
                    if (!ad.url.matches("(?i)^https?://\\S+$")) continue;

                    Bitmap bmp = loadImage(ad.url);
                    if (bmp == null) continue;                 // can't load -> skip this ad

                    // success: advance rotation so the next launch shows the next ad
                    sp.edit().putInt(KEY_NEXT, i + 1).apply();

                    // 3) show on the UI thread after a short delay
                    new Handler(Looper.getMainLooper()).postDelayed(new Show(act, ad, bmp), 1200);
                    // Stops at the first ad that loads, after posting Show with a 1200 ms delay.
                    // If none loads, the rotation index is not updated, so the same start point is
                    // tried next run. The stored i + 1 can equal the list length, and the modulo
                    // on read wraps it to 0.
                    return;
                }
            } catch (Throwable t) {
                Log.d(TAG, "No ad shown: " + t);   // always fail quietly
            }
        }
    }

    /**
     * UI half, run on the main looper; it shows nothing if the activity is already finishing.
     */
    public static class Show implements Runnable {
        final Activity act;
        final Ad ad;
        final Bitmap bmp;
        public Show(Activity a, Ad ad, Bitmap bmp) { this.act = a; this.ad = ad; this.bmp = bmp; }

        @Override public void run() {
            if (act.isFinishing()) return;
            try {
                final Dialog dlg = new Dialog(act);
                dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

                android.util.DisplayMetrics dm = act.getResources().getDisplayMetrics();
                int screenW = dm.widthPixels, screenH = dm.heightPixels;
                // size the ad itself: as large as fits the screen while keeping its
                // own aspect ratio — scale up or down.
                float scale = Math.min(
                        (screenW * 0.70f) / bmp.getWidth(),
                        (screenH * 0.65f) / bmp.getHeight());
                // Worked example: a 1920x1080 screen and a 1000x750 bitmap give min(1344/1000,
                // 702/750) = 0.936, so the image box is 936x702 and stays inside 70% of the width
                // and 65% of the height. Math.max keeps each side at least 1 pixel.
                int adW = Math.max(1, (int) (bmp.getWidth() * scale));
                int adH = Math.max(1, (int) (bmp.getHeight() * scale));

                LinearLayout card = new LinearLayout(act);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setGravity(Gravity.CENTER_HORIZONTAL);
                // dp() converts these sizes, so the border, radius and stroke scale with screen
                // density.
                int border = dp(act, 10);
                card.setPadding(border, border, border, border);
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(0xF21C1A26);
                bg.setCornerRadius(dp(act, 16));
                bg.setStroke(dp(act, 1), 0x66B98CFF);
                card.setBackground(bg);

                ImageView iv = new ImageView(act);
                iv.setImageBitmap(bmp);
                // The box already has the bitmap's aspect ratio, so FIT_CENTER fills it exactly.
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                card.addView(iv, new LinearLayout.LayoutParams(adW, adH));

                LinearLayout foot = new LinearLayout(act);
                foot.setOrientation(LinearLayout.HORIZONTAL);
                foot.setGravity(Gravity.CENTER_VERTICAL);
                foot.setPadding(dp(act, 6), dp(act, 8), dp(act, 6), 0);
                TextView title = new TextView(act);
                title.setText(ad.title);
                title.setTextColor(0xFFFFFFFF);
                title.setTextSize(15);
                title.setSingleLine(true);
                // Zero width with weight 1 gives the title all the space the timer leaves, and
                // single-line mode keeps long titles from growing the footer.
                foot.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                TextView timer = new TextView(act);
                timer.setTextColor(0xFFB9A8E0);
                timer.setTextSize(13);
                foot.addView(timer);
                // The footer is as wide as the image, so the title and timer line up with its
                // edges.
                card.addView(foot, new LinearLayout.LayoutParams(adW, ViewGroup.LayoutParams.WRAP_CONTENT));

                FrameLayout root = new FrameLayout(act);
                FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                root.addView(card, cp);
                dlg.setContentView(root);
                // With a transparent window background and a full-screen layout, the root
                // FrameLayout covers the screen. The card is centered in it, the 70% dim shows
                // around it, and a tap anywhere on the root closes the dialog.
                if (dlg.getWindow() != null) {
                    dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
                    dlg.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    dlg.getWindow().setDimAmount(0.70f);
                }

                // Cancelable, so BACK, which the key listener passes through, closes the dialog
                // the default way.
                dlg.setCancelable(true);
                dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface d, int code, KeyEvent ev) {
                        // Only the key-up of DPAD_CENTER or ENTER dismisses the dialog and
                        // consumes the event; every other event returns false and gets normal
                        // dialog handling.
                        if (ev.getAction() == KeyEvent.ACTION_UP
                                && (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER)) {
                            d.dismiss(); return true;
                        }
                        return false;                 // BACK/other keys: default (cancel)
                    }
                });
                root.setOnClickListener(new View.OnClickListener() {   // tap = close
                    public void onClick(View v) { dlg.dismiss(); }
                });

                dlg.show();

                final Handler h = new Handler(Looper.getMainLooper());
                // A one-element array lets the anonymous runnable change the count while the
                // captured reference stays final.
                final int[] left = { SHOW_SECONDS };
                // The first tick runs at once and shows 6, then one tick per second down to 1. The
                // next tick, six seconds in, dismisses the dialog. Closing it early ends the loop
                // at the isShowing check.
                h.post(new Runnable() { public void run() {
                    if (!dlg.isShowing()) return;
                    if (left[0] > 0) {
                        timer.setText("Closes in " + left[0]);
                        left[0]--;
                        h.postDelayed(this, 1000);
                    } else {
                        try { dlg.dismiss(); } catch (Exception ignore) {}
                    }
                } });
            } catch (Throwable t) {
                Log.d(TAG, "Ad popup failed: " + t);
            }
        }
    }

    // ========================== helpers ==========================

    static class Ad { String title, url; }

    /** GET a URL as text, or null on any error. Fast, bounded timeouts. */
    public static String get(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(10000);
            // Any status other than 200 yields null.
            if (c.getResponseCode() != 200) return null;
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String l;
            while ((l = br.readLine()) != null) sb.append(l);
            br.close();
            // readLine drops line breaks, so the lines come back joined together, which does not
            // change a JSON array.
            return sb.toString();
        } catch (Exception e) {
            return null;
        } finally {
            // Disconnect runs on every path, including the early null return.
            if (c != null) c.disconnect();
        }
    }

    /** Download an image and decode it to a bitmap sized for a TV screen, or null. */
    static Bitmap loadImage(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(15000);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)");
            if (c.getResponseCode() != 200) return null;
            InputStream in = c.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[16384];
            int r, total = 0;
            while ((r = in.read(chunk)) > 0) {
                total += r;
                // The running total is checked before the chunk is written, so a response over 8
                // MiB is dropped rather than buffered whole.
                if (total > 8 * 1024 * 1024) return null;   // 8MB cap
                buf.write(chunk, 0, r);
            }
            in.close();
            byte[] data = buf.toByteArray();

            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the dimensions and allocates no pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, o);
            int sample = 1, w = 1920, h = 1080;     // downsample large images for memory
            while (o.outWidth / sample > w || o.outHeight / sample > h) sample *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(data, 0, data.length, o2);
        } catch (Throwable t) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    static int dp(Context a, float v) {
        float d = a.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 10 dp at density 0.75 is 7.5 + 0.5 = 8.
        return (int) (v * d + 0.5f);
    }
}
