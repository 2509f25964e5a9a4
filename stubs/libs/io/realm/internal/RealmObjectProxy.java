// Stand-in for the Realm Java SDK's RealmObjectProxy (io.realm.internal), the interface of the proxy
// subclasses that Realm's build plugin generates; the in-memory store makes none.
package io.realm.internal;

/**
 * Realm's also declares realmGet$proxyState.
 */
public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
