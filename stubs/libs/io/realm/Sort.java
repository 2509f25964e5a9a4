// Stand-in for the Realm Java SDK's Sort (io.realm).
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
