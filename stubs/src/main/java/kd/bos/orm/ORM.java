// Stand-in for the platform class kd.bos.orm.ORM: hands out new ids above every id in the store.
package kd.bos.orm;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(DynamicObjectType type) {
        return Store.get().genLongId();
    }

    public long genLongId(String entityNumber) {
        return Store.get().genLongId();
    }
}
