// Stand-in state shared by the park's backend and nbox servers: which device (udid) holds each unit's lock.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Locks {
    /** unit id -> udid of the device that locked it through nbox/lock_to_udid.php */
    public static final Map<Integer, String> byUnit = new ConcurrentHashMap<>();

    public static boolean holds(int unitId, String udid) {
        return udid != null && udid.equals(byUnit.get(unitId));
    }
}
