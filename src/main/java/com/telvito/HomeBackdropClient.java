/*
 * Records whether the backdrop page's main document failed, and when loading finishes it hides the
 * spinner and shows the WebView only if nothing failed. Errors from sub-resources such as images
 * are ignored, so a page with one broken image still shows.
 */
package com.telvito;

import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.fenvozo.glass.NativeImageClient;

/** Shows the home backdrop once its page has loaded; a failed page stays hidden. */
public class HomeBackdropClient extends NativeImageClient {

    final WebView webView;
    final View progress;
    boolean failed;

    public HomeBackdropClient(WebView webView, View progress) {
        super(webView.getContext());
        this.webView = webView;
        this.progress = progress;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) failed = true;
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        if (request.isForMainFrame()) failed = true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // progress may be null, and then only the WebView changes.
        if (progress != null) progress.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the WebView's layout space, so the screen does not
        // shift when the page fails.
        webView.setVisibility(failed ? View.INVISIBLE : View.VISIBLE);
    }
}
