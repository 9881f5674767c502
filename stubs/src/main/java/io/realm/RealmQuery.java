/*
 * Stand-in for Realm's query (see Realm.java); d() gives its results, as the app calls it.
 */
package io.realm;

import java.util.List;

public class RealmQuery<E> {

    final List<E> results;

    RealmQuery(List<E> results) {
        this.results = results;
    }

    public List<E> d() {
        return results;
    }
}
