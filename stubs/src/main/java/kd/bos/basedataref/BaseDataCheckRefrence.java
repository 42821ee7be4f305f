// Stand-in for the platform class kd.bos.basedataref.BaseDataCheckRefrence: scans the store for rows of other
// entities that refer to a basedata row.
package kd.bos.basedataref;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class BaseDataCheckRefrence {

    private final Set<String> ignoreRefEntityIds = new HashSet<>();

    /** Draft bills are rows of the store like any other, so they always count here. */
    public void setDraftValidReference(boolean draftValidReference) {
    }

    public Set<String> getIgnoreRefEntityIds() {
        return ignoreRefEntityIds;
    }

    public boolean isRefrenced(BasedataEntityType type, Object pk) {
        return referringEntity(type.getName(), pk, ignoreRefEntityIds) != null;
    }

    /** The first entity (not ignored) holding a row that refers to the given row; null when none does. */
    public static String referringEntity(String entity, Object pk, Collection<String> ignored) {
        Set<String> ignoredTables = new HashSet<>();
        ignored.forEach(e -> ignoredTables.add(Store.table(e)));
        for (Map.Entry<String, Map<Long, DynamicObject>> table : Store.get().tables().entrySet()) {
            if (ignoredTables.contains(table.getKey())) {
                continue;
            }
            for (DynamicObject row : table.getValue().values()) {
                boolean itself = table.getKey().equals(Store.table(entity)) && Values.same(row.getPkValue(), pk);
                if (!itself && refersTo(row, Store.table(entity), pk)) {
                    return table.getKey();
                }
            }
        }
        return null;
    }

    private static boolean refersTo(DynamicObject row, String table, Object pk) {
        for (Object v : row.dataMap().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject entryRow : (DynamicObjectCollection) v) {
                    if (refersTo(entryRow, table, pk)) {
                        return true;
                    }
                }
            } else if (v instanceof DynamicObject && table.equals(Store.table(((DynamicObject) v).getDynamicObjectType().getName()))
                    && Values.same(((DynamicObject) v).getPkValue(), pk)) {
                return true;
            }
        }
        return false;
    }
}
