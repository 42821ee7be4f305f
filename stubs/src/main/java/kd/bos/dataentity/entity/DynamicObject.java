// Stand-in for the platform class kd.bos.dataentity.entity.DynamicObject: a bill, basedata or entry row held in
// memory. Getters convert and default as the platform's do; a reference holds the referenced row. An object read from
// the store keeps dirty flags: the fields set since it was read, which are all that saving it writes.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class DynamicObject extends DataEntityBase {

    private static final String ID_SUFFIX = "_id";

    private final DynamicObjectType type;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Set<String> changed = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private Object parent;
    private boolean fromDatabase;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return new DataEntityState(fromDatabase);
    }

    /** Host: marks the object, its entry rows included, as read from (or written to) the store; clears the dirty flags. */
    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
        changed.clear();
        for (Object v : values.values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).setFromDatabase(fromDatabase);
            }
        }
    }

    /** Host: whether a field was set since the object was read from the store. */
    public boolean isChanged(String name) {
        return changed.contains(name);
    }

    public Object getParent() {
        return parent;
    }

    /** Host: the header or parent row of an entry row. */
    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** Host: the fields as held, keyed case-insensitively. */
    public Map<String, Object> dataMap() {
        return values;
    }

    @Override
    public Object getPkValue() {
        return Values.toLong(values.get("id"));
    }

    /**
     * A field that was never set gives null in this stub, whereas the platform's DynamicObject
     * throws for a name its type does not define.
     */
    public Object get(String name) {
        if (!values.containsKey(name) && isRawIdName(name)) {
            Object ref = values.get(baseName(name));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        return values.get(name);
    }

    /**
     * This stub accepts any name and records it on the type, where the platform's class throws for
     * a property its type lacks; a name ending in _id with no field of its own is set through the
     * reference it names.
     */
    public void set(String name, Object value) {
        if (!values.containsKey(name) && isRawIdName(name) && refEntity(baseName(name)) != null) {
            set(baseName(name), value);
            return;
        }
        if ("id".equalsIgnoreCase(name)) {
            value = Values.toLong(value);
        } else if (value instanceof DynamicObject) {
            type.addProperty(name, ((DynamicObject) value).getDynamicObjectType().getName());
        } else if (!(value instanceof DynamicObjectCollection)) {
            String refEntity = refEntity(name);
            if (refEntity != null) {
                value = Store.get().reference(refEntity, value);
            } else {
                type.addProperty(name, null);
            }
        }
        values.put(name, value);
        changed.add(name);
    }

    public String getString(String name) {
        return Values.toText(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal v = Values.toBigDecimal(get(name));
        return v == null ? BigDecimal.ZERO : v;
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public long getLong(String name) {
        Long v = Values.toLong(get(name));
        return v == null ? 0L : v;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject || v == null) {
            return (DynamicObject) v;
        }
        String refEntity = refEntity(name);
        return refEntity == null ? null : Store.get().reference(refEntity, v);
    }

    /**
     * A name that is not yet an entry gets an empty collection here, stored under that name, where
     * the platform's class throws for a name its type does not define.
     */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type.getEntryType(name), this);
        values.put(name, rows);
        return rows;
    }

    public LocaleString getLocaleString(String name) {
        return new LocaleString(getString(name));
    }

    /** Host: a deep copy of this object under the given type (entry rows and references copied too). */
    public DynamicObject copy(DynamicObjectType asType) {
        DynamicObject copy = new DynamicObject(asType);
        copy.fromDatabase = fromDatabase;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(row.copy(rows.getDynamicObjectType()));
                }
                continue;
            }
            if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                v = ref.copy(ref.getDynamicObjectType());
                asType.addProperty(e.getKey(), ref.getDynamicObjectType().getName());
            } else {
                asType.addProperty(e.getKey(), null);
            }
            copy.values.put(e.getKey(), v);
        }
        return copy;
    }

    private String refEntity(String name) {
        Object current = values.get(name);
        if (current instanceof DynamicObject) {
            return ((DynamicObject) current).getDynamicObjectType().getName();
        }
        String refEntity = type.getRefEntity(name);
        return refEntity != null ? refEntity : Store.get().refEntity(name);
    }

    private static boolean isRawIdName(String name) {
        return name.length() > ID_SUFFIX.length() && name.toLowerCase().endsWith(ID_SUFFIX);
    }

    private static String baseName(String name) {
        return name.substring(0, name.length() - ID_SUFFIX.length());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
