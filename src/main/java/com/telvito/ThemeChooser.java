package com.telvito;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.laapkrebrand.tv.R;

/**
 * Home-dashboard theme layouts and the "which one to show" logic. Also
 * supports a locally-picked theme that survives panel syncs — see
 * setLocalTheme().
 */
public class ThemeChooser {

    static final String PREFS = "glass_theme";
    static final String KEY_LOCAL = "local_theme";
    static final String KEY_PANEL_SEEN = "panel_seen";

    // theme -> layout
    static final int[] LAYOUTS = {
            R.layout.activity_home,     // 1
            R.layout.activity_home_4,   // 2
            R.layout.activity_home_3,   // 3
            R.layout.activity_home_2,   // 4
            R.layout.activity_home_5,   // 5
            R.layout.activity_home_6,   // 6
    };

    static boolean resyncTried = false;

    /** Layout for the hub's initial dashboard. */
    public static int layoutFor(Context ctx) {
        int theme = currentTheme(ctx);
        // A local pick that the panel doesn't report is re-saved to the panel,
        // once per process.
        if (!resyncTried && ctx != null) {
            resyncTried = true;
            int keep = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_LOCAL, 0);
            // Pushes the local choice back when the panel reports something else.
            if (keep > 0 && panelTheme(ctx) != keep) {
                new Thread(new ThemeSettings.SaveToPanel(ctx.getApplicationContext(), keep),
                        "theme-resync").start();
            }
        }
        // Themes outside 1..6, including 0 for unknown, fall back to the first layout.
        return (theme >= 1 && theme <= LAYOUTS.length) ? LAYOUTS[theme - 1] : LAYOUTS[0];
    }

    /** The theme to actually use: a local pick that the panel still has (or
     *  hasn't changed since the pick, or has none) wins; otherwise the panel's
     *  theme does, and the stale local pick is cleared. */
    public static int currentTheme(Context ctx) {
        int panelTheme = panelTheme(ctx);
        if (ctx != null) {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            int local = sp.getInt(KEY_LOCAL, 0);
            if (local >= 1) {
                int lastSeen = sp.getInt(KEY_PANEL_SEEN, 0);
                // A panel value equal to the one recorded at pick time means the panel has not
                // changed since, so the local pick still wins.
                if (panelTheme == local || panelTheme == lastSeen || panelTheme == 0) {
                    return local;   // still the user's choice (not overwritten from a panel)
                }
                // the panel itself picked a theme -> it wins, forget the local choice
                sp.edit().remove(KEY_LOCAL).remove(KEY_PANEL_SEEN).apply();
            }
        }
        return panelTheme;
    }

    /** Stores a locally-picked theme (and remembers the panel's theme at
     *  that moment, so a future panel change can claim the layout back). */
    public static void setLocalTheme(Context ctx, int theme) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt(KEY_LOCAL, theme)
                .putInt(KEY_PANEL_SEEN, panelTheme(ctx))
                .apply();
    }

    /** The panel's theme, read reflectively (0 = absent / unreadable). */
    static int panelTheme(Context ctx) {
        if (ctx == null) return 0;
        try {
            Object accessor = Class.forName("p2.b").getConstructor(Context.class).newInstance(ctx);
            Object settings = accessor.getClass().getMethod("b").invoke(accessor);
            if (settings == null) return 0;
            String theme = (String) settings.getClass().getMethod("getTheme").invoke(settings);
            // Any non-numeric value throws and is caught, giving 0 like an absent theme.
            return theme == null || theme.trim().isEmpty() ? 0 : Integer.parseInt(theme.trim());
        } catch (Throwable t) {
            Log.e("GLASS_THEME", t.toString());
            return 0;
        }
    }
}
