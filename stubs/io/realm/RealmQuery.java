/* Stand-in for Realm's RealmQuery (see Realm.java): filters the stored objects by a named field. */
package io.realm;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    private final List<E> objects;

    RealmQuery(List<E> objects) {
        this.objects = objects;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        objects.removeIf(object -> !Objects.equals(value, fieldValue(object, fieldName)));
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(objects);
    }

    /**
     * Returns the stored object, still readable after close(); Realm's managed objects become
     * invalid once their Realm closes.
     */
    public E findFirst() {
        return objects.isEmpty() ? null : objects.get(0);
    }

    static Object fieldValue(Object object, String fieldName) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field " + fieldName + " in " + object.getClass(), e);
        }
    }
}
