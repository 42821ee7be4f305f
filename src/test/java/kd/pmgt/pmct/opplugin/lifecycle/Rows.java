package kd.pmgt.pmct.opplugin.lifecycle;

import static kd.pmgt.pmct.opplugin.Bills.messages;
import static kd.pmgt.pmct.opplugin.Bills.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Look-ups and assertions shared by the lifecycle tests. */
final class Rows {

    private Rows() {
    }

    static DynamicObject[] where(String entity, String field, Object value) {
        return BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter(field, "=", value)});
    }

    static void assertAmount(String expected, DynamicObject row, String field) {
        assertEquals(0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)), field + " = " + row.getBigDecimal(field));
    }

    /** Runs the operation, which must fail with every text among its messages. */
    static void assertRefused(String entity, String operationKey, long id, String... texts) {
        OperationResult result = run(entity, operationKey, id);
        assertFalse(result.isSuccess(), messages(result));
        for (String text : texts) {
            assertTrue(messages(result).contains(text), messages(result));
        }
    }
}
