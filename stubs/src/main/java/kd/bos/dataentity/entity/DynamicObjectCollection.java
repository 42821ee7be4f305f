// Stand-in for the platform class kd.bos.dataentity.entity.DynamicObjectCollection: the rows of an entry. Read from the
// store, it remembers which rows it had, so that saving it removes only the rows taken out of it.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType rowType;
    private final DynamicObject parent;
    private final Set<Object> loadedPks = new HashSet<>();

    public DynamicObjectCollection() {
        this(new DynamicObjectType("entry"), null);
    }

    public DynamicObjectCollection(DynamicObjectType rowType, DynamicObject parent) {
        this.rowType = rowType;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return rowType;
    }

    /** Host: marks the rows as read from (or written to) the store. */
    void setFromDatabase(boolean fromDatabase) {
        loadedPks.clear();
        for (DynamicObject row : this) {
            row.setFromDatabase(fromDatabase);
            if (fromDatabase) {
                loadedPks.add(row.getPkValue());
            }
        }
    }

    /** Host: whether the row of this pk was read from the store with the collection. */
    public boolean wasLoaded(Object pk) {
        return loadedPks.contains(pk);
    }

    @Override
    public boolean add(DynamicObject row) {
        row.setParent(parent);
        return super.add(row);
    }
}
