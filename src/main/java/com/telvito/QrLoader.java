/*
 * Shows a QR image in a WebView by wrapping the image URL in a small HTML page. The URL is the app
 * info's QR base followed by the URL-encoded text "|" plus the given id, then "&raw=1". The page
 * centers the image on a transparent background and scales it to fit without scrolling, with
 * pixelated rendering. Null or non-WebView input, or an empty base, returns without loading, and
 * errors are logged.
 */
package com.telvito;

import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.fenvozo.glass.NativeImageClient;
import com.fenvozo.livestore.models.AppInfoModel;

import java.net.URLEncoder;

/**
 * Loads the panel's QR-code image (rendered on a transparent background) into
 * a WebView.
 */
public class QrLoader {

    public static void load(View v, AppInfoModel info, String id) {
        try {
            if (v == null || info == null || id == null) return;
            if (!(v instanceof WebView)) return;
            String base = info.getQr_url();
            if (base == null || base.isEmpty()) return;
            // The base is concatenated as it is; only "|" plus the id is encoded, so the id "A 1"
            // becomes "%7CA+1".
            String url = base + URLEncoder.encode("|" + id, "UTF-8") + "&raw=1";
            String html =
                "<!DOCTYPE html><html><head><meta charset=\"utf-8\">" +
                "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">" +
                "<style>html,body{margin:0;padding:0;height:100%;width:100%;" +
                "background:transparent;overflow:hidden;display:flex;" +
                "align-items:center;justify-content:center}" +
                "img{max-width:100%;max-height:100%;width:auto;height:auto;display:block;" +
                "image-rendering:pixelated;object-fit:contain}</style></head>" +
                "<body><img src=\"" + url + "\" alt=\"\"></body></html>";

            WebView wv = (WebView) v;
            wv.setBackgroundColor(0x00000000);
            wv.setVerticalScrollBarEnabled(false);
            wv.setHorizontalScrollBarEnabled(false);
            wv.setWebViewClient(new NativeImageClient(null));
            Log.d("GLASS_QR_LOAD", url);
            // The image URL also serves as the page's base URL.
            wv.loadDataWithBaseURL(url, html, "text/html", "utf-8", null);
        } catch (Throwable t) {
            Log.e("GLASS_QR_ERR", t.toString());
        }
    }
}
