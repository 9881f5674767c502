package com.fenvozo.glass;

import android.os.Looper;
import android.util.Log;

import java.io.Closeable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Reflection helpers for reading the Realm database, usable off the main thread.
 *
 *   - open()      → new instance of the database-access class
 *   - realm()     → its field "a" (the live Realm instance)
 *   - close()     → safe instance close (null-safe, logs on failure)
 *   - onMainThread()
 *   - readChannels(getters...) → List<Object[]>
 */
public class RealmBg {
    static final String TAG = "RealmBg";

    /** Creates the database-access object. */
    public static Object open() throws Exception {
        // A fresh instance per call; each one must be passed to close() or its Realm stays open.
        return Class.forName("p2.j").getConstructor().newInstance();
    }

    /** Returns the Realm instance held by the database-access object. */
    public static Object realm(Object db) throws Exception {
        return Class.forName("p2.j").getField("a").get(db);
    }

    public static void close(Object db) {
        // Closes the Realm held in field "a", not db itself.
        try { if (db != null) ((Closeable) realm(db)).close(); }
        catch (Throwable t) { Log.w(TAG, "close failed", t); }
    }

    public static boolean onMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Reads all EPGChannel rows: one Object[] per row holding the results of the given getters. */
    public static List<Object[]> readChannels(String... getters) {
        // On any failure the rows read so far are returned, so an empty or partial list can also
        // mean an error.
        List<Object[]> out = new ArrayList<Object[]>();
        Object db = null;
        try {
            db = open();
            Object realm = realm(db);
            Class<?> ch = Class.forName("com.fenvozo.livestore.models.EPGChannel");
            Method[] methods = new Method[getters.length];
            for (int i = 0; i < getters.length; i++) {
                // Getters are resolved once before the row loop so a wrong name fails before any
                // row is read.
                methods[i] = ch.getMethod(getters[i]);
            }
            // realm.S(EPGChannel.class).d()
            Method query = realm.getClass().getMethod("S", Class.class);
            Object resEpg = query.invoke(realm, ch);
            Method results = resEpg.getClass().getMethod("d");
            List<?> rows = (List<?>) results.invoke(resEpg);
            int size = rows.size();
            for (int i = 0; i < size; i++) {
                Object row = rows.get(i);
                Object[] values = new Object[getters.length];
                for (int j = 0; j < getters.length; j++) {
                    // Values are copied out during the loop because the rows belong to the Realm
                    // that finally closes.
                    values[j] = methods[j].invoke(row);
                }
                out.add(values);
            }
        } catch (Throwable t) {
            Log.e(TAG, "readChannels failed", t);
        } finally {
            close(db);
        }
        return out;
    }
}
