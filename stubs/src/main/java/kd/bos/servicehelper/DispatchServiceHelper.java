// Stand-in for the platform class kd.bos.servicehelper.DispatchServiceHelper. The only service the files call is
// the invoice cloud ("imc", "rim", "FpzsService"), an outside server: this small replacement keeps the invoices it holds
// as rows of the store's "rim_fpzs" table (serialno, and the bill they serve: billid, entityid, billno, billtype, status).
// "save" relates a bill to the invoices given, "delete" ends a bill's relation to its invoices, "deleteInvoice" removes
// the invoices themselves.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DispatchServiceHelper {

    public static final String INVOICE_RELATION_ENTITY = "rim_fpzs";

    public static Object invokeBizService(String app, String service, String serviceName, String method, Object... args) {
        // Only FpzsService answers here; the platform dispatches to any registered service of the
        // app.
        if (!"FpzsService".equals(serviceName)) {
            throw new KDException("service not available: " + app + "/" + service + "/" + serviceName);
        }
        switch (method) {
            case "save":
                return save((Map<?, ?>) args[0]);
            case "delete":
                Object billId = ((Map<?, ?>) args[0]).get("billId");
                List<DynamicObject> related = Store.get().load(INVOICE_RELATION_ENTITY, new QFilter[]{new QFilter("billid", "=", billId)});
                for (DynamicObject invoice : related) {
                    invoice.set("billid", null);
                    invoice.set("status", null);
                    Store.get().save(invoice, INVOICE_RELATION_ENTITY);
                }
                return answer(!related.isEmpty(), "no invoice relation for bill " + billId);
            case "deleteInvoice":
                List<?> serialNos = (List<?>) args[0];
                int deleted = Store.get().delete(INVOICE_RELATION_ENTITY, new QFilter[]{new QFilter("serialno", "in", serialNos)});
                return answer(deleted > 0, "no invoice held for " + serialNos);
            default:
                throw new KDException("method not available: FpzsService." + method);
        }
    }

    /**
     * Keeps the bill's relations to the invoices given, replacing those it had to them and keeping those to its other
     * invoices; a save without a status keeps the bill's old one.
     */
    private static JSONObject save(Map<?, ?> request) {
        List<Object> serialNos = new ArrayList<>();
        for (Object invoice : (List<?>) request.get("invoiceData")) {
            serialNos.add(((Map<?, ?>) invoice).get("serialNo"));
        }
        List<DynamicObject> held = Store.get().load(INVOICE_RELATION_ENTITY, new QFilter[]{new QFilter("billid", "=", request.get("billId"))});
        Object status = request.containsKey("status") ? request.get("status") : held.isEmpty() ? null : held.get(0).get("status");
        Store.get().delete(INVOICE_RELATION_ENTITY,
                new QFilter[]{new QFilter("billid", "=", request.get("billId")), new QFilter("serialno", "in", serialNos)});
        for (Object serialNo : serialNos) {
            DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(INVOICE_RELATION_ENTITY));
            row.set("billid", request.get("billId"));
            row.set("entityid", request.get("entityId"));
            row.set("billno", request.get("billNo"));
            row.set("billtype", request.get("billType"));
            row.set("status", status);
            row.set("serialno", serialNo);
            Store.get().save(row, INVOICE_RELATION_ENTITY);
        }
        return answer(true, null);
    }

    private static JSONObject answer(boolean done, String description) {
        JSONObject result = new JSONObject();
        result.put("errcode", done ? "0000" : "1001");
        result.put("description", done ? "" : description);
        return result;
    }
}
