// Stand-in for the Realm Java SDK's RealmResults (io.realm): a live result list; every read re-runs its
// query on the in-memory store, and its iterator walks a snapshot taken when iteration starts.
package io.realm;

import java.util.AbstractList;
import java.util.Iterator;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final RealmQuery<E> query;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    @Override
    public E get(int location) {
        return query.run().get(location);
    }

    @Override
    public int size() {
        return query.run().size();
    }

    @Override
    public Iterator<E> iterator() {
        // Its remove edits only a throwaway copy; Realm's iterator throws
        // UnsupportedOperationException instead.
        return query.run().iterator();
    }

    // throws IndexOutOfBoundsException when empty, as Realm's does
    public E first() {
        return get(0);
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return new RealmResults<>(new RealmQuery<>(query).sort(fieldName, sortOrder));
    }

    public boolean deleteAllFromRealm() {
        return Realm.remove(query.getModelClass(), query.run());
    }
}
