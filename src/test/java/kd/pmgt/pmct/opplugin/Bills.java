package kd.pmgt.pmct.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Test data and operations, run as the host runs them: through executeOperate and the registration file. */
public final class Bills {

    private Bills() {
    }

    /** Empties the store and fills it, as the start does, with the preset rows and a data-file JSON text (single quotes allowed). */
    public static void given(String json) {
        // Emptying the store first means each test starts from the presets plus its own rows only.
        Store.get().restore(new TreeMap<>());
        Host.readPreset();
        and(json);
    }

    /** Adds rows to the store. */
    public static void and(String json) {
        Store.get().read(JSON.parseObject(json));
    }

    public static OperationResult run(String entity, String operationKey, long id, String... options) {
        OperateOption option = OperateOption.create();
        for (String nameValue : options) {
            // The limit of 2 keeps any later '=' in the value. Every option needs at least one
            // '='.
            String[] parts = nameValue.split("=", 2);
            option.setVariableValue(parts[0], parts[1]);
        }
        // Loaded fresh, so the operation sees the stored state.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, entity);
        return OperationServiceHelper.executeOperate(operationKey, entity, new DynamicObject[]{bill}, option);
    }

    /** One operation on several bills in one call. */
    public static OperationResult runAll(String entity, String operationKey, long... ids) {
        // All bills go to one executeOperate call, in the order given.
        DynamicObject[] bills = new DynamicObject[ids.length];
        for (int i = 0; i < ids.length; i++) {
            bills[i] = BusinessDataServiceHelper.loadSingle(ids[i], entity);
        }
        return OperationServiceHelper.executeOperate(operationKey, entity, bills, OperateOption.create());
    }

    public static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /** Stored rows of an entity whose field equals the value. */
    public static DynamicObject[] where(String entity, String field, Object value) {
        return BusinessDataServiceHelper.load(entity, "", new QFilter[]{new QFilter(field, "=", value)});
    }

    public static void assertAmount(String expected, String entity, long id, String field) {
        assertAmount(expected, load(entity, id), field);
    }

    public static void assertAmount(String expected, DynamicObject row, String field) {
        // compareTo ignores scale, so 350 matches 350.00.
        assertEquals(0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)), row.getPkValue() + "." + field + " = " + row.get(field));
    }

    /** Every message of the result, the operation's own first. */
    public static String messages(OperationResult result) {
        // The operation's message comes first, then each error as "level: message".
        StringBuilder text = new StringBuilder(result.getMessage());
        for (ValidationErrorInfo info : result.getAllErrorInfo()) {
            text.append('\n').append(info.getLevel()).append(": ").append(info.getMessage());
        }
        return text.toString();
    }
}
