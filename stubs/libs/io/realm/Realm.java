// Stand-in for the Realm Java SDK (io.realm): an in-memory object store; the real AAR needs Android's
// native library and Realm's build plugin, so it cannot run on a plain JVM. One store shared by every
// Realm, a synchronized list of rows per model class; fields are found by name on the models' public fields.
package io.realm;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import io.realm.annotations.PrimaryKey;

public class Realm {
    private static final Map<Class<?>, List<Object>> store = new ConcurrentHashMap<>();
    private static RealmConfiguration defaultConfiguration;
    private static Realm defaultInstance;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm() {
    }

    // The real init also sets a default configuration; there is no file, so nothing is migrated.
    public static synchronized void init(Context context) {
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /**
     * Every caller on every thread gets the same shared instance, while the real Realm gives each
     * thread its own instance.
     */
    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        if (defaultInstance == null) {
            defaultInstance = new Realm();
        }
        return defaultInstance;
    }

    // Writes apply to the store at once, so a transaction only marks the span of the writes.
    public void beginTransaction() {
    }

    public void commitTransaction() {
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        // If the block throws, writes already made stay in the store, while the real
        // executeTransaction cancels and rolls them back.
        transaction.execute(this);
        commitTransaction();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    /**
     * Adds a row even when one with the same primary key is stored, and needs no open transaction;
     * the real copyToRealm throws in both cases.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        E row = copy(object);
        rows(object.getClass()).add(row);
        return row;
    }

    // Writes the object's fields into the stored row with the same @PrimaryKey, or stores a copy.
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        Field key = primaryKey(object.getClass());
        Object id = read(key, object);
        List<Object> rows = rows(object.getClass());
        synchronized (rows) {
            for (Object row : rows) {
                if (Objects.equals(read(key, row), id)) {
                    copyFields(object, row);
                    return (E) row;
                }
            }
            return copyToRealm(object);
        }
    }

    /**
     * Copies one level only, so referenced objects stay shared with stored rows, while the real
     * method copies the whole graph by default.
     */
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> realmObjects) {
        List<E> copies = new ArrayList<>();
        for (E row : realmObjects) {
            copies.add(copy(row));
        }
        return copies;
    }

    // STORE -------------------------------------------------------------------------------------
    static List<Object> rows(Class<?> clazz) {
        return store.computeIfAbsent(clazz, c -> Collections.synchronizedList(new ArrayList<>()));
    }

    static boolean remove(Class<?> clazz, Collection<?> doomed) {
        Set<Object> set = Collections.newSetFromMap(new IdentityHashMap<>());
        set.addAll(doomed);
        return rows(clazz).removeIf(set::contains);
    }

    static Object value(Object row, String fieldName) {
        try {
            return row.getClass().getField(fieldName).get(row);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalArgumentException("Invalid field name: " + fieldName, e);
        }
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : clazz.getFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) return field;
        }
        throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + clazz);
    }

    private static Object read(Field field, Object row) {
        try {
            return field.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // A shallow copy: a new instance from the no-arg constructor with every instance field copied.
    @SuppressWarnings("unchecked")
    private static <E> E copy(E from) {
        try {
            Constructor<?> constructor = from.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            E to = (E) constructor.newInstance();
            copyFields(from, to);
            return to;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void copyFields(Object from, Object to) {
        for (Class<?> c = from.getClass(); c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) continue;
                field.setAccessible(true);
                try {
                    field.set(to, field.get(from));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
