// Part of the host stand-in (not a platform class): the in-memory database behind the platform's data services.
// Rows are kept per table, keyed by a Long pk; loading gives copies whose references carry the referenced rows;
// saving merges a copy back, so a partly loaded object never wipes fields it did not load, and a copy read from the
// store writes only the fields set since (its dirty flags).
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class Store {

    /** Entity numbers that name the rows of another table. */
    private static final Map<String, String> SAME_ROWS = new HashMap<>();
    /** An entity whose rows are the entry rows of a bill: entity → {bill entity, entry}. */
    private static final Map<String, String[]> ENTRY_ROWS = new HashMap<>();

    static {
        SAME_ROWS.put("pmct_incontract", "pmct_outcontract");
        SAME_ROWS.put("pmct_contracttpl", "pmct_outcontract");
        SAME_ROWS.put("pmct_contractf7", "pmct_outcontract");
        SAME_ROWS.put("pmct_strategicagreementf7", "pmct_strategicagreement");
        ENTRY_ROWS.put("pmct_paymentapplycont", new String[]{"pmct_paymentapply", "entryentity"});
    }

    /** How deep the references of a loaded row carry their rows' fields. */
    private static final int REFERENCE_DEPTH = 3;

    private static final Store INSTANCE = new Store();

    private Map<String, Map<Long, DynamicObject>> tables = new TreeMap<>();
    /** Reference fields seen anywhere, with the entity they point at. */
    private final Map<String, String> refEntities = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private long lastId;

    private Store() {
    }

    public static Store get() {
        return INSTANCE;
    }

    public static String table(String entity) {
        return SAME_ROWS.getOrDefault(entity, entity);
    }

    public synchronized long genLongId() {
        return ++lastId;
    }

    public String refEntity(String field) {
        return refEntities.get(field);
    }

    public Map<String, Map<Long, DynamicObject>> tables() {
        return tables;
    }

    /** The stored rows of an entity, entry rows for an entity that names them. */
    public Collection<DynamicObject> storedRows(String entity) {
        String[] entry = ENTRY_ROWS.get(entity);
        if (entry == null) {
            return tables.getOrDefault(table(entity), new LinkedHashMap<>()).values();
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject bill : storedRows(entry[0])) {
            rows.addAll(bill.getDynamicObjectCollection(entry[1]));
        }
        return rows;
    }

    private DynamicObject storedRow(String entity, Long pk) {
        if (pk == null) {
            return null;
        }
        if (!ENTRY_ROWS.containsKey(entity)) {
            return tables.getOrDefault(table(entity), new LinkedHashMap<>()).get(pk);
        }
        return storedRows(entity).stream().filter(r -> pk.equals(r.getPkValue())).findFirst().orElse(null);
    }

    public synchronized List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : storedRows(entity)) {
            if (QFilter.matchesAll(row, filters)) {
                result.add(resolved(row, EntityMetadataCache.getDataEntityType(entity), REFERENCE_DEPTH));
            }
        }
        return result;
    }

    public synchronized DynamicObject loadSingle(String entity, Object pk) {
        DynamicObject row = storedRow(entity, Values.toLong(pk));
        return row == null ? null : resolved(row, EntityMetadataCache.getDataEntityType(entity), REFERENCE_DEPTH);
    }

    /** A reference to a row: a loaded copy of it, or a row holding only the id when the store does not have it. */
    public synchronized DynamicObject reference(String entity, Object pk) {
        return reference(entity, Values.toLong(pk), REFERENCE_DEPTH);
    }

    private DynamicObject reference(String entity, Long pk, int depth) {
        if (pk == null || pk == 0L) {
            return null;
        }
        DynamicObject row = storedRow(entity, pk);
        if (row != null && depth > 0) {
            return resolved(row, EntityMetadataCache.getDataEntityType(entity), depth - 1);
        }
        DynamicObject stub = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        stub.set("id", pk);
        return stub;
    }

    /** The stored row behind a reference that holds only its id; the object itself otherwise. */
    public synchronized DynamicObject full(DynamicObject obj) {
        if (obj.dataMap().size() > 1 || obj.getPkValue() == null) {
            return obj;
        }
        DynamicObject row = storedRow(obj.getDynamicObjectType().getName(), (Long) obj.getPkValue());
        return row == null ? obj : row;
    }

    private DynamicObject resolved(DynamicObject stored, DynamicObjectType asType, int depth) {
        DynamicObject copy = stored.copy(asType);
        resolveReferences(copy, depth);
        copy.setFromDatabase(true);
        return copy;
    }

    private void resolveReferences(DynamicObject obj, int depth) {
        for (Map.Entry<String, Object> e : obj.dataMap().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(row -> resolveReferences(row, depth));
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                DynamicObject full = reference(ref.getDynamicObjectType().getName(), (Long) ref.getPkValue(), depth);
                e.setValue(full == null ? ref : full);
            }
        }
    }

    /**
     * Writes an object into its table (a new one gets its pk, new entry rows theirs), merging into the stored row; an
     * entry keeps the saved rows, each merged into the stored row of the same pk.
     */
    public synchronized void save(DynamicObject obj, String entity) {
        assignIds(obj);
        Long pk = (Long) obj.getPkValue();
        DynamicObject stored = storedRow(entity, pk);
        boolean whole = stored == null || !obj.getDataEntityState().getFromDatabase();
        if (stored == null) {
            if (ENTRY_ROWS.containsKey(entity)) {
                return;
            }
            stored = new DynamicObject(EntityMetadataCache.getDataEntityType(table(entity)));
            tables.computeIfAbsent(table(entity), t -> new LinkedHashMap<>()).put(pk, stored);
        }
        merge(obj, stored, whole);
        obj.setFromDatabase(true);
    }

    private void assignIds(DynamicObject obj) {
        Long pk = (Long) obj.getPkValue();
        if (pk == null || pk == 0L) {
            obj.set("id", genLongId());
        } else {
            noteId(pk);
        }
        for (Object v : obj.dataMap().values()) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 0;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    seq++;
                    if (row.get("seq") == null) {
                        row.set("seq", seq);
                    }
                    assignIds(row);
                }
            }
        }
    }

    /**
     * Writes an object's fields into the stored row: all of them for a new object (whole), else those set since it was
     * read. An entry of an object read from the store removes only the rows taken out of it; one of a new object keeps
     * just the saved rows.
     */
    private void merge(DynamicObject from, DynamicObject into, boolean whole) {
        for (Map.Entry<String, Object> e : from.dataMap().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection saved = (DynamicObjectCollection) v;
                Map<Object, DynamicObject> before = new LinkedHashMap<>();
                into.getDynamicObjectCollection(e.getKey()).forEach(row -> before.put(row.getPkValue(), row));
                into.dataMap().remove(e.getKey());
                DynamicObjectCollection rows = into.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : saved) {
                    DynamicObject storedRow = before.remove(row.getPkValue());
                    boolean newRow = storedRow == null || !row.getDataEntityState().getFromDatabase();
                    storedRow = storedRow == null ? new DynamicObject(rows.getDynamicObjectType()) : storedRow;
                    merge(row, storedRow, whole || newRow);
                    rows.add(storedRow);
                }
                if (!whole) {
                    before.forEach((pk, row) -> {
                        if (!saved.wasLoaded(pk)) {
                            rows.add(row);
                        }
                    });
                }
            } else if (!whole && !from.isChanged(e.getKey())) {
                continue;
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                String refEntity = ref.getDynamicObjectType().getName();
                refEntities.putIfAbsent(e.getKey(), refEntity);
                into.dataMap().put(e.getKey(), ref.getPkValue() == null ? null : stub(refEntity, ref.getPkValue()));
            } else if (!"id".equalsIgnoreCase(e.getKey()) || into.getPkValue() == null) {
                into.dataMap().put(e.getKey(), v);
            }
        }
    }

    private static DynamicObject stub(String entity, Object pk) {
        DynamicObject stub = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        stub.set("id", pk);
        return stub;
    }

    public synchronized int delete(String entity, QFilter[] filters) {
        Map<Long, DynamicObject> rows = tables.getOrDefault(table(entity), new LinkedHashMap<>());
        int before = rows.size();
        rows.values().removeIf(row -> QFilter.matchesAll(row, filters));
        return before - rows.size();
    }

    private void noteId(Long id) {
        if (id != null && id > lastId) {
            lastId = id;
        }
    }

    /** A deep copy of every table, for rollback and for showing what an operation changed. */
    public synchronized Map<String, Map<Long, DynamicObject>> snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new TreeMap<>();
        tables.forEach((t, rows) -> {
            Map<Long, DynamicObject> rowsCopy = new LinkedHashMap<>();
            rows.forEach((pk, row) -> rowsCopy.put(pk, row.copy(row.getDynamicObjectType())));
            copy.put(t, rowsCopy);
        });
        return copy;
    }

    public synchronized void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    // ---- the data file: entity number → array of rows; entries are arrays; a reference is {"entity", "id"} ----

    public synchronized void read(JSONObject data) {
        for (String entity : data.keySet()) {
            Map<Long, DynamicObject> rows = tables.computeIfAbsent(table(entity), t -> new LinkedHashMap<>());
            for (Object json : data.getJSONArray(entity)) {
                DynamicObject row = fromJson((JSONObject) json, EntityMetadataCache.getDataEntityType(table(entity)));
                assignIds(row);
                rows.put((Long) row.getPkValue(), row);
            }
        }
    }

    /** A row of the data file; its numbers other than the id are decimals, as the platform's amount fields are. */
    private DynamicObject fromJson(JSONObject json, DynamicObjectType type) {
        DynamicObject row = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONArray) {
                DynamicObjectCollection rows = row.getDynamicObjectCollection(e.getKey());
                for (Object entryRow : (JSONArray) v) {
                    rows.add(fromJson((JSONObject) entryRow, rows.getDynamicObjectType()));
                }
            } else if (v instanceof JSONObject) {
                JSONObject ref = (JSONObject) v;
                refEntities.putIfAbsent(e.getKey(), ref.getString("entity"));
                type.addProperty(e.getKey(), ref.getString("entity"));
                row.dataMap().put(e.getKey(), stub(ref.getString("entity"), ref.get("id")));
            } else if ("id".equalsIgnoreCase(e.getKey())) {
                row.set(e.getKey(), v);
            } else {
                type.addProperty(e.getKey(), null);
                row.dataMap().put(e.getKey(), v instanceof Number ? Values.toBigDecimal(v) : v);
            }
        }
        return row;
    }

    public synchronized Map<String, Object> write() {
        Map<String, Object> data = new LinkedHashMap<>();
        tables.forEach((t, rows) -> {
            List<Object> list = new ArrayList<>();
            rows.values().forEach(row -> list.add(toJson(row)));
            data.put(t, list);
        });
        return data;
    }

    static Map<String, Object> toJson(DynamicObject row) {
        Map<String, Object> json = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : row.dataMap().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                ((DynamicObjectCollection) v).forEach(r -> rows.add(toJson(r)));
                v = rows;
            } else if (v instanceof DynamicObject) {
                Map<String, Object> ref = new LinkedHashMap<>();
                ref.put("entity", ((DynamicObject) v).getDynamicObjectType().getName());
                ref.put("id", ((DynamicObject) v).getPkValue());
                v = ref;
            } else if (v instanceof java.util.Date) {
                v = Values.toText(v);
            }
            json.put(e.getKey(), v);
        }
        return json;
    }
}
