/*
 * Reads the panel's app-info JSON once, in the constructors, into fixed strings and a list of
 * playlist entries, and the getters hand them back unchanged. Any absent key becomes an empty
 * string rather than null, so callers can compare values without null checks.
 */
package com.fenvozo.livestore.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The panel's app info (api/app.php). */
public class AppInfoModel {

    private final String app_version;
    private final String apk_link;
    private final String home_url1;
    private final String qr_url;
    private final String theme;
    private final List<UrlModel> urls = new ArrayList<UrlModel>();

    public AppInfoModel(JSONObject json) {
        app_version = json.optString("app_version", "");
        apk_link = json.optString("apk_link", "");
        home_url1 = json.optString("home_url1", "");
        qr_url = json.optString("qr_url", "");
        theme = json.optString("theme", "");
        // optJSONArray gives null when urls is absent or not an array, and the loop's null test
        // then leaves the list empty. Elements that are not objects are skipped, so [{...}, 5]
        // yields one entry.
        JSONArray list = json.optJSONArray("urls");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null) urls.add(new UrlModel(o));
        }
    }

    public String getApp_version() { return app_version; }

    public String getApk_link() { return apk_link; }

    public String getHome_url1() { return home_url1; }

    public String getQr_url() { return qr_url; }

    public String getTheme() { return theme; }

    /**
     * Returns the model's own list, not a copy, so a caller that edits it changes this model.
     */
    public List<UrlModel> getUrls() { return urls; }

    /** A playlist the panel holds for this device. */
    public static class UrlModel {

        private final String id;
        private final String url;
        private final String username;
        private final String password;

        /**
         * Uses the same empty-string defaults as the outer constructor, so a playlist without
         * credentials keeps "" for them.
         */
        public UrlModel(JSONObject json) {
            id = json.optString("id", "");
            url = json.optString("url", "");
            username = json.optString("username", "");
            password = json.optString("password", "");
        }

        public String getId() { return id; }

        public String getUrl() { return url; }

        public String getUsername() { return username; }

        public String getPassword() { return password; }
    }
}
