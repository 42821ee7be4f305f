// Stand-in for the platform class kd.bos.servicehelper.operation.SaveServiceHelper: writes objects into the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class SaveServiceHelper {

    public static void save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            Store.get().save(obj, obj.getDynamicObjectType().getName());
        }
    }

    public static void save(DynamicObjectType type, Object[] objects) {
        for (Object obj : objects) {
            Store.get().save((DynamicObject) obj, type.getName());
        }
    }

    public static void update(DynamicObject obj) {
        save(new DynamicObject[]{obj});
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }
}
