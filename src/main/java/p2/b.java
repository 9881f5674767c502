package p2;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvozo.livestore.models.AppInfoModel;
import com.fenvozo.livestore.models.CategoryModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The account and the app's settings, kept in SharedPreferences. */
public class b {

    final SharedPreferences sp;

    public b(Context context) {
        sp = context.getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    /** The provider's server address as typed at login. */
    public String H() { return sp.getString("server", ""); }

    public String P() { return sp.getString("username", ""); }

    public String B() { return sp.getString("password", ""); }

    public void saveAccount(String server, String username, String password) {
        sp.edit().putString("server", server).putString("username", username)
                .putString("password", password).apply();
    }

    /** The device id in MAC form, made once and kept. */
    public String x() {
        String mac = sp.getString("mac", null);
        if (mac == null) {
            byte[] bytes = new byte[6];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte v : bytes) {
                if (sb.length() > 0) sb.append(':');
                sb.append(String.format(Locale.US, "%02X", v));
            }
            mac = sb.toString();
            sp.edit().putString("mac", mac).apply();
        }
        return mac;
    }

    /** The stored live categories. */
    public List<CategoryModel> j() {
        List<CategoryModel> out = new ArrayList<CategoryModel>();
        try {
            JSONArray array = new JSONArray(sp.getString("categories", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                out.add(new CategoryModel(o.getString("id"), o.getString("name")));
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    public void saveCategories(List<CategoryModel> categories) throws Exception {
        JSONArray array = new JSONArray();
        for (CategoryModel c : categories) {
            array.put(new JSONObject().put("id", c.getId()).put("name", c.getName()));
        }
        sp.edit().putString("categories", array.toString()).apply();
    }

    /** Whether a viewing profile is on (off unless set). */
    public boolean i() { return sp.getBoolean("profile", false); }

    /** The profile's age. */
    public int u() { return sp.getInt("age", 0); }

    /** Stores the position of the last category played from. */
    public void U(int position) { sp.edit().putInt("category_pos", position).apply(); }

    /** Stores the position of the last channel played in its category. */
    public void V(int position) { sp.edit().putInt("channel_pos", position).apply(); }

    /** The stored app info, or null before the panel first answered. */
    public AppInfoModel b() {
        String json = sp.getString("app_info", null);
        try {
            return json == null ? null : new AppInfoModel(new JSONObject(json));
        } catch (Exception e) {
            return null;
        }
    }

    public void saveAppInfo(String json) { sp.edit().putString("app_info", json).apply(); }

    /** The account's expiry date, yyyy-MM-dd. */
    public String expiry() { return sp.getString("expiry", ""); }

    public void saveExpiry(String yyyyMmDd) { sp.edit().putString("expiry", yyyyMmDd).apply(); }

    public String lastStreamId() { return sp.getString("last_stream_id", ""); }

    public void saveLastChannel(String streamId) { sp.edit().putString("last_stream_id", streamId).apply(); }

    /** The provider's player_api.php address for this account, with the given query appended. */
    public String api(String query) throws Exception {
        return base() + "player_api.php?username=" + URLEncoder.encode(P(), "UTF-8")
                + "&password=" + URLEncoder.encode(B(), "UTF-8") + query;
    }

    /** A stream's address: {server}/{kind}/{user}/{password}/{file}. */
    public String stream(String kind, String file) {
        return base() + kind + "/" + P() + "/" + B() + "/" + file;
    }

    String base() {
        String server = H().trim();
        return server.endsWith("/") ? server : server + "/";
    }
}
