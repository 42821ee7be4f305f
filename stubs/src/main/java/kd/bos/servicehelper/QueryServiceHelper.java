// Stand-in for the platform class kd.bos.servicehelper.QueryServiceHelper: flat rows keyed by the selected names,
// one row per entry row when an entry field is selected.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        List<String> names = new ArrayList<>();
        // Each name is used whole as a property path, so an aliased name such as "number as code"
        // is not split into field and alias as the platform query does.
        for (String name : select.split(",")) {
            if (!name.trim().isEmpty()) {
                names.add(name.trim());
            }
        }
        for (DynamicObject bill : Store.get().load(entity, filters)) {
            String entry = entryOf(bill, names);
            List<DynamicObject> entryRows = entry == null ? Collections.singletonList(null) : bill.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows) {
                DynamicObject flat = new DynamicObject(rowType);
                for (String name : names) {
                    boolean inEntry = entry != null && name.toLowerCase().startsWith(entry.toLowerCase() + ".");
                    Object value = inEntry ? value(entryRow, name.substring(entry.length() + 1)) : value(bill, name);
                    flat.dataMap().put(name, value);
                }
                result.add(flat);
            }
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, select, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.get().load(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return Store.get().loadSingle(entity, pk) != null;
    }

    /** The first selected entry of the bill, if any name selects an entry field. */
    private static String entryOf(DynamicObject bill, List<String> names) {
        for (String name : names) {
            int dot = name.indexOf('.');
            if (dot > 0 && bill.get(name.substring(0, dot)) instanceof DynamicObjectCollection) {
                return name.substring(0, dot);
            }
        }
        return null;
    }

    /** A dotted name walks references; a reference itself gives its id. */
    private static Object value(DynamicObject row, String path) {
        Object value = row;
        for (String step : path.split("\\.")) {
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            DynamicObject obj = (DynamicObject) value;
            value = "id".equalsIgnoreCase(step) ? obj.getPkValue() : obj.get(step);
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
