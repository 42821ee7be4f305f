// Stand-in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: an entity or entry
// type. It has no fixed schema: it learns its properties, entries and reference targets from the rows it sees.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;
import java.util.TreeMap;

public class DynamicObjectType {

    private final String name;
    private final Map<String, DynamicObjectType> entryTypes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The property's name when rows of this type have held it, else null. */
    public Object getProperty(String property) {
        return properties.containsKey(property) ? property : null;
    }

    /** Host: records that rows of this type hold the property; refEntity names its target when it is a reference. */
    public void addProperty(String property, String refEntity) {
        if (refEntity != null || !properties.containsKey(property)) {
            properties.put(property, refEntity);
        }
    }

    /** Host: the entity a reference property points at, when known. */
    public String getRefEntity(String property) {
        return properties.get(property);
    }

    /** Host: the row type of an entry of this type. */
    public DynamicObjectType getEntryType(String entry) {
        return entryTypes.computeIfAbsent(entry, k -> new DynamicObjectType(k));
    }
}
