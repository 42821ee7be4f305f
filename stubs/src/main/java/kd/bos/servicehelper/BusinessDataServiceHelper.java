// Stand-in for the platform class kd.bos.servicehelper.BusinessDataServiceHelper: loads copies of stored rows.
// Whatever the select string names, the rows come whole.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Answers load and loadSingle from the shared Store, by filters or by pk. The pk-array load skips
 * pks with no row, loadSingle by filters gives the first match or null, and the ordered load sorts
 * on a date field only.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return Store.get().load(entity, filters).toArray(new DynamicObject[0]);
    }

    /** The order-by is a field name and an optional "desc"; rows without the field come last. */
    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Store.get().load(entity, filters);
        String[] order = orderBy.trim().split("\\s+");
        Comparator<DynamicObject> byField = Comparator.comparing(row -> row.getDate(order[0]), Comparator.nullsLast(Comparator.<Date>naturalOrder()));
        if (order.length > 1 && "desc".equalsIgnoreCase(order[1])) {
            byField = Comparator.comparing(row -> row.getDate(order[0]), Comparator.nullsLast(Comparator.<Date>reverseOrder()));
        }
        rows.sort(byField);
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = Store.get().loadSingle(type.getName(), pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.get().loadSingle(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String select) {
        return Store.get().loadSingle(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.get().loadSingle(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entity, String select, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        List<DynamicObject> rows = Store.get().load(entity, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
