// Stand-in for the Realm Java SDK's RealmSchema (io.realm): the classes of a schema by name.
package io.realm;

import java.util.HashMap;
import java.util.Map;

public class RealmSchema {
    private final Map<String, RealmObjectSchema> classes = new HashMap<>();

    RealmSchema() {
    }

    /**
     * A repeated name replaces the class here; Realm throws IllegalArgumentException.
     */
    public RealmObjectSchema create(String className) {
        RealmObjectSchema objectSchema = new RealmObjectSchema();
        classes.put(className, objectSchema);
        return objectSchema;
    }

    // null when the class is not in the schema
    public RealmObjectSchema get(String className) {
        return classes.get(className);
    }
}
