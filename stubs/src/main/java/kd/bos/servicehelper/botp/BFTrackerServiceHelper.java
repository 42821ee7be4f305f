// Stand-in for the platform class kd.bos.servicehelper.botp.BFTrackerServiceHelper: the links between bills are
// rows of the store's "botp_link" table (sourceentity, sourceid, targetentity, targetid).
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class BFTrackerServiceHelper {

    public static final String LINK_ENTITY = "botp_link";

    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] ids) {
        return linked(entity, ids, "source", "target");
    }

    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] ids) {
        return linked(entity, ids, "target", "source");
    }

    private static Map<String, HashSet<Long>> linked(String entity, Long[] ids, String from, String to) {
        Map<String, HashSet<Long>> bills = new HashMap<>();
        for (DynamicObject link : Store.get().storedRows(LINK_ENTITY)) {
            if (!Store.table(entity).equals(Store.table(link.getString(from + "entity")))) {
                continue;
            }
            for (Long id : ids) {
                if (id != null && id == link.getLong(from + "id")) {
                    bills.computeIfAbsent(link.getString(to + "entity"), k -> new HashSet<>()).add(link.getLong(to + "id"));
                }
            }
        }
        return bills;
    }
}
