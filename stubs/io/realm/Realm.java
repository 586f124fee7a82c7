/*
 * Stand-in for Realm (io.realm), which cannot run on the JVM: an in-memory store in Realm's own
 * call forms, with only the members that the app calls.
 */
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    private static final Map<Class<?>, List<RealmObject>> store = new LinkedHashMap<>();

    private final List<RealmObject> pending = new ArrayList<>();

    /** Starts an empty store. */
    public static void init(Context context) {
        store.clear();
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        @SuppressWarnings("unchecked")
        List<E> objects = (List<E>) store.getOrDefault(clazz, new ArrayList<>());
        return new RealmQuery<>(new ArrayList<>(objects));
    }

    public void beginTransaction() {
        pending.clear();
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        pending.add(object);
        return object;
    }

    public void commitTransaction() {
        for (RealmObject object : pending) {
            store.computeIfAbsent(object.getClass(), k -> new ArrayList<>()).add(object);
        }
        pending.clear();
    }

    public void close() {
    }
}
