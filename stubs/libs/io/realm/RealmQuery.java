// Stand-in for the Realm Java SDK's RealmQuery (io.realm): conditions and a sort over the in-memory store.
// Condition methods add to this query and return it, as Realm's do.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions;
    private String sortField;
    private Sort sortOrder;

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
        this.conditions = new ArrayList<>();
    }

    RealmQuery(RealmQuery<E> other) {
        this.clazz = other.clazz;
        this.conditions = new ArrayList<>(other.conditions);
        this.sortField = other.sortField;
        this.sortOrder = other.sortOrder;
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return is(fieldName, value, true);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return is(fieldName, value, true);
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return is(fieldName, value, true);
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return is(fieldName, value, false);
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        final List<String> list = Arrays.asList(values);
        conditions.add(row -> list.contains(Realm.value(row, fieldName)));
        return this;
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        this.sortField = fieldName;
        this.sortOrder = sortOrder;
        return this;
    }

    // null when no row matches
    public Number min(String fieldName) {
        return extreme(fieldName, -1);
    }

    public Number max(String fieldName) {
        return extreme(fieldName, 1);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(new RealmQuery<>(this));
    }

    public E findFirst() {
        List<E> rows = run();
        return rows.isEmpty() ? null : rows.get(0);
    }

    // The stored rows that match now, sorted; the rows themselves, so writes to them last.
    List<E> run() {
        List<Object> rows = Realm.rows(clazz);
        List<E> matches = new ArrayList<>();
        // Any thread may read here, unlike Realm, which throws IllegalStateException when a query
        // is used off its Realm's thread.
        synchronized (rows) {
            for (Object row : rows) {
                if (matches(row)) matches.add(clazz.cast(row));
            }
        }
        if (sortField != null) {
            final int sign = sortOrder == Sort.DESCENDING ? -1 : 1;
            matches.sort((a, b) -> sign * compare(Realm.value(a, sortField), Realm.value(b, sortField)));
        }
        return matches;
    }

    Class<E> getModelClass() {
        return clazz;
    }

    private boolean matches(Object row) {
        for (Predicate<Object> condition : conditions) {
            if (!condition.test(row)) return false;
        }
        return true;
    }

    private RealmQuery<E> is(String fieldName, Object value, boolean equal) {
        conditions.add(row -> Objects.equals(Realm.value(row, fieldName), value) == equal);
        return this;
    }

    private Number extreme(String fieldName, int sign) {
        Object best = null;
        for (E row : run()) {
            Object value = Realm.value(row, fieldName);
            if (value != null && (best == null || sign * compare(value, best) > 0)) best = value;
        }
        // A non-numeric field ends in ClassCastException here (null if every value is null); Realm
        // throws IllegalArgumentException instead.
        return (Number) best;
    }

    // nulls first, as Realm sorts them
    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == null || b == null) return a == b ? 0 : (a == null ? -1 : 1);
        return ((Comparable<Object>) a).compareTo(b);
    }
}
