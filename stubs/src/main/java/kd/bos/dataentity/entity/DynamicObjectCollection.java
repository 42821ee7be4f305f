// Stand-in for the platform class kd.bos.dataentity.entity.DynamicObjectCollection: the rows of an entry.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType rowType;
    private final DynamicObject parent;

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

    @Override
    public boolean add(DynamicObject row) {
        row.setParent(parent);
        return super.add(row);
    }
}
