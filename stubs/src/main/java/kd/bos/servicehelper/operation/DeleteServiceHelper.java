// Stand-in for the platform class kd.bos.servicehelper.operation.DeleteServiceHelper: removes stored rows.
package kd.bos.servicehelper.operation;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        return Store.get().delete(entity, filters);
    }
}
