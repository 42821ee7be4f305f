// Stand-in for the platform class kd.bos.entity.EntityMetadataCache: one type object per entity number.
package kd.bos.entity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {

    /** The basedata entities whose type the callers cast to BasedataEntityType. */
    private static final Set<String> BASEDATA = new HashSet<>(Arrays.asList("pmbs_contractpayitem", "pmbs_contractcollectitem"));

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, n -> BASEDATA.contains(n) ? new BasedataEntityType(n) : new MainEntityType(n));
    }
}
