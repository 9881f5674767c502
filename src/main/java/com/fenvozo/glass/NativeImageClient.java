/*
 * Serves images for a WebView from the app's cache directory or the network.
 * shouldInterceptRequest filters for http(s) GET sub-resources that look like images and passes
 * them to fetch. fetch looks up a file named by the MD5 of the URL: a fresh file is streamed
 * directly, a 200 response is buffered, written to the cache and returned, and a failed response
 * falls back to any cached copy. mimeOf supplies the content type for every response.
 */
package com.fenvozo.glass;

import android.content.Context;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;

/**
 * Image-caching WebViewClient for the GLASS UI.
 *
 * For sub-resource GET requests to http(s) images, the host fetches the bytes itself
 * and returns them via WebResourceResponse. Images are cached on disk for 7 days.
 * Anything else (including data:/blob: URLs) returns null so the WebView loads it
 * normally.
 */
public class NativeImageClient extends WebViewClient {

    /**
     * This is 2,097,152 bytes. Once the running read total passes it, fetch returns null and
     * caches nothing, so the WebView loads the image itself.
     */
    static final int MAX_BYTES = 2 * 1024 * 1024;   // skip files > 2MB
    /**
     * This is 604,800,000 ms. A cache file whose lastModified is younger than this is returned
     * without any network request.
     */
    static final long CACHE_MS = 7L * 24 * 60 * 60 * 1000; // 7 days

    final File cacheDir;

    public NativeImageClient(Context ctx) {
        // With a null context, cacheDir stays null, so fetch never reads or writes the cache and
        // always uses the network.
        cacheDir = (ctx != null) ? new File(ctx.getCacheDir(), "glass_img") : null;
        if (cacheDir != null) cacheDir.mkdirs();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        try {
            // Page loads are never intercepted; only sub-resources such as images are.
            if (request == null || request.isForMainFrame()) return null;
            if (!"GET".equalsIgnoreCase(request.getMethod())) return null;
            String url = (request.getUrl() != null) ? request.getUrl().toString() : null;
            if (url == null) return null;
            if (!url.matches("(?i)^https?://.+")) return null;          // no data/blob
            if (!looksLikeImage(request, url)) return null;             // only real images
            return fetch(url);                                          // disk cached
        } catch (Throwable t) {
            return null;                                                // default loading
        }
    }

    /**
     * An Accept header starting with image/ is enough. Otherwise the URL is lower-cased, the query
     * is cut, and the path is checked. For example, ".../Logo.PNG?v=3" becomes ".../logo.png" and
     * matches.
     */
    static boolean looksLikeImage(WebResourceRequest r, String url) {
        Map<String, String> rh = r.getRequestHeaders();
        String acc = (rh != null) ? rh.get("Accept") : null;
        if (acc != null && acc.startsWith("image/")) return true;
        String path = url.toLowerCase(Locale.US);
        int q = path.indexOf('?');
        if (q > 0) path = path.substring(0, q);
        return path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".jpeg")
                || path.endsWith(".webp") || path.endsWith(".gif") || path.endsWith(".svg")
                || path.contains("qr.php");
    }

    /** Fetch over HTTP, cache to disk, return bytes. null on failure. */
    WebResourceResponse fetch(String url) throws Exception {
        // The key is the MD5 of the full URL, including its query, so URLs that differ only in the
        // query are cached separately.
        File cacheFile = (cacheDir != null) ? new File(cacheDir, md5(url)) : null;

        // serve fresh disk cache without hitting the net
        if (cacheFile != null && cacheFile.exists()
                && (System.currentTimeMillis() - cacheFile.lastModified()) < CACHE_MS) {
            return new WebResourceResponse(mimeOf(url, null), null,
                    new FileInputStream(cacheFile));
        }

        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)");
        try {
            // Redirects are followed first. Any other non-200 code returns the cached copy
            // whatever its age, or null.
            if (c.getResponseCode() != 200) {
                // request failed → fall back to a stale disk cache if present
                if (cacheFile != null && cacheFile.exists()) {
                    return new WebResourceResponse(mimeOf(url, null), null,
                            new FileInputStream(cacheFile));
                }
                return null;
            }
            String ct = c.getContentType();
            String mime = mimeOf(url, ct);
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int total = 0, n;
            while ((n = in.read(buf)) > 0) {
                total += n;
                if (total > MAX_BYTES) return null; // too big: refuse
                bos.write(buf, 0, n);
            }
            in.close();
            byte[] data = bos.toByteArray();
            // write to disk cache (atomic-ish rename)
            if (cacheFile != null) {
                try {
                    // The data is written to a .tmp file and then renamed, so a partly written
                    // file never sits under the final name.
                    File tmp = new File(cacheDir, cacheFile.getName() + ".tmp");
                    FileOutputStream fos = new FileOutputStream(tmp);
                    try { fos.write(data); } finally { fos.close(); }
                    tmp.renameTo(cacheFile);
                } catch (Exception ignored) { /* cache write optional */ }
            }
            return new WebResourceResponse(mime, null, new ByteArrayInputStream(data));
        } finally {
            c.disconnect();
        }
    }

    /**
     * For an image/ content type, parameters are dropped: "image/jpeg; q=1" becomes "image/jpeg".
     * Otherwise the type is guessed from anywhere in the URL, checking svg first and defaulting to
     * png.
     */
    static String mimeOf(String url, String ct) {
        if (ct != null && ct.startsWith("image/")) {
            int semi = ct.indexOf(';');
            return (semi > 0) ? ct.substring(0, semi).trim() : ct.trim();
        }
        String p = url.toLowerCase(Locale.US);
        if (p.contains(".svg")) return "image/svg+xml";
        if (p.contains(".jpg") || p.contains(".jpeg")) return "image/jpeg";
        if (p.contains(".webp")) return "image/webp";
        if (p.contains(".gif")) return "image/gif";
        return "image/png";
    }

    static String md5(String s) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] b = md.digest(s.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two lowercase hex digits, giving a 32-character name.
        for (byte x : b) sb.append(String.format(Locale.US, "%02x", x));
        return sb.toString();
    }
}
