/*
 * Lazily opens the default Realm once and hands the same instance to every caller.
 */
package com.lorroto.fidyguidev2.managers;

import io.realm.Realm;

public class RealmManager {

    private boolean realmIsOpen = false;

    private RealmManager() {

    }
    private static RealmManager _instance;
    private Realm realm;

    /**
     * Opens the Realm on first use, so callers never need to call openRealm first.
     */
    public Realm getRealm() {
        if (!realmIsOpen) {
            openRealm();
        }
        return realm;
    }

    public void openRealm() {
        // The realmIsOpen guard makes repeated calls return the already open instance.
        if (!realmIsOpen) {
            realm = Realm.getDefaultInstance();
            realmIsOpen = true;
        }
    }

    public static RealmManager getInstance() {
        if (_instance == null) {
            _instance = new RealmManager();
        }
        return _instance;
    }

    public void closeRealm() {
    }
}
