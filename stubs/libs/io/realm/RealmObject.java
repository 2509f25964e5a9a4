// Stand-in for the Realm Java SDK's RealmObject (io.realm): the base of the stored models.
package io.realm;

import java.util.Collections;

public abstract class RealmObject {
    public final void deleteFromRealm() {
        Realm.remove(getClass(), Collections.singleton(this));
    }
}
