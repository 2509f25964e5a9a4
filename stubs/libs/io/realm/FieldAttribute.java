// Stand-in for the Realm Java SDK's FieldAttribute (io.realm).
package io.realm;

/**
 * Only PRIMARY_KEY here; the real enum also has INDEXED and REQUIRED.
 */
public enum FieldAttribute {
    PRIMARY_KEY
}
