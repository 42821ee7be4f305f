// Stand-in for the platform class kd.bos.entity.MainEntityType: the type of a bill or basedata entity.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    /** This host has no form metadata: an entity is shown by its number. */
    public String getDisplayName() {
        return getName();
    }
}
