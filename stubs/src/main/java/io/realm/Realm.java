/*
 * Stand-in for the Realm database library, which has no JVM build. It keeps each model class's
 * objects in memory and in one file under the app's files dir. The app reaches it under the
 * obfuscated names it was built with: S(Class) is the query, RealmQuery.d() its result list.
 */
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Realm implements Closeable {

    static File file;
    /** Class name -> its stored objects; read from the file on first use. */
    static HashMap<String, ArrayList<Object>> store;

    boolean closed;

    /** Points the database at the app's files dir; the Application calls it once at start. */
    public static synchronized void init(Context context) {
        file = new File(context.getFilesDir(), "default.realm");
        store = null;
    }

    public static Realm getDefaultInstance() {
        if (file == null) throw new IllegalStateException("Call Realm.init(Context) first");
        return new Realm();
    }

    /** A query over every stored object of the class. */
    public <E> RealmQuery<E> S(Class<E> clazz) {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed");
        synchronized (Realm.class) {
            List<Object> rows = load().get(clazz.getName());
            List<E> copy = new ArrayList<E>();
            if (rows != null) for (Object row : rows) copy.add(clazz.cast(row));
            return new RealmQuery<E>(copy);
        }
    }

    /** Replaces every stored object of the class with the given ones, in memory and on disk. */
    public <E> void replaceAll(Class<E> clazz, List<E> objects) throws Exception {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed");
        synchronized (Realm.class) {
            load().put(clazz.getName(), new ArrayList<Object>(objects));
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            try {
                out.writeObject(store);
            } finally {
                out.close();
            }
        }
    }

    @Override
    public void close() {
        closed = true;
    }

    @SuppressWarnings("unchecked")
    static HashMap<String, ArrayList<Object>> load() {
        if (store == null) {
            store = new HashMap<String, ArrayList<Object>>();
            if (file.exists()) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                    store = (HashMap<String, ArrayList<Object>>) in.readObject();
                } catch (Exception e) {
                    // an unreadable file is an empty database, as after a fresh install
                }
            }
        }
        return store;
    }
}
