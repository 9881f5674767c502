/*
 * Turns the activity's hax_webview1 WebView into a transparent web page backdrop. It hides the
 * view, reads a home URL from the app info returned by Initializer, enables JavaScript and DOM
 * storage, shows the progress bar and hands both views to HomeBackdropClient before loading. A
 * missing view, app info or URL makes it return early, and any throwable is logged.
 */
package com.telvito;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.fenvozo.livestore.models.AppInfoModel;
import com.laapkrebrand.tv.R;

import p2.Initializer;

/**
 * Loads the panel's home page into the hax_webview1 WebView as a transparent
 * backdrop.
 */
public class HomeBackdropLoader {

    public static void load(Activity a) {
        try {
            if (a == null) return;
            View v = a.findViewById(R.id.hax_webview1);
            if (!(v instanceof WebView)) return;
            // hidden until the page turns out to be worth showing
            v.setVisibility(View.INVISIBLE);

            AppInfoModel info = new Initializer(a).appInfo();
            if (info == null) return;
            String url = info.getHome_url1();
            if (url == null || (url = url.trim()).isEmpty()) return;

            WebView wv = (WebView) v;
            WebSettings s = wv.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setLoadsImagesAutomatically(true);
            wv.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            wv.setVisibility(View.INVISIBLE);

            // progress indicator while the page loads
            final View pb = a.findViewById(R.id.progress_bar);
            // The progress bar may be missing from the layout; the client then receives null for
            // it.
            if (pb != null) pb.setVisibility(View.VISIBLE);

            wv.setWebViewClient(new HomeBackdropClient(wv, pb));
            wv.loadUrl(url.contains("://") ? url : "https://" + url);
        } catch (Throwable t) {
            Log.e("GLASS_HBL_ERR", t.toString());
        }
    }
}
