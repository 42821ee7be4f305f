// Stand-in for the platform class kd.bos.servicehelper.operation.OperationServiceHelper: runs one operation on bills
// of one entity, with the plug-ins and validators that the registration file (plugins.json) names for it.
package kd.bos.servicehelper.operation;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDException;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Runs one operation in a fixed order. It builds the entity's plug-ins and validators by
 * reflection from plugins.json, which is read again for each kind, and gives the plug-ins prepare,
 * onPreparePropertys and onAddValidators. It then drops bills that are in the wrong status or
 * carry an Error-level validation error, and stops once no bill is left or a plug-in cancels
 * beforeExecuteOperationTransaction. The rest runs on the bills the before-args hold: the
 * operation's own field changes, beginOperationTransaction, the Store write or delete by id, and
 * endOperationTransaction. A runtime failure in these steps restores the Store snapshot, while a
 * failure in afterExecuteOperationTransaction keeps the writes. Every caught exception becomes a
 * failed result with a message instead of propagating, and an interaction exception's message
 * names the key to confirm with.
 */
public class OperationServiceHelper {

    public static final String REGISTRATION = "plugins.json";
    /** The status a bill must be in for the operation to act on it; the other operations have no such rule. */
    private static final Map<String, String> STATUS_NEEDED = new HashMap<>();

    static {
        STATUS_NEEDED.put("submit", "A");
        STATUS_NEEDED.put("unsubmit", "B");
        STATUS_NEEDED.put("audit", "B");
        STATUS_NEEDED.put("unaudit", "C");
        STATUS_NEEDED.put("delete", "A");
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] bills, OperateOption option) {
        OperationResult result = new OperationResult();
        try {
            List<AbstractOperationServicePlugIn> plugins = create(entityNumber, "plugins");
            plugins.forEach(p -> p.prepare(option, result));
            PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
            plugins.forEach(p -> p.onPreparePropertys(prepareArgs));
            AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs(operationKey);
            for (AbstractValidator validator : OperationServiceHelper.<AbstractValidator>create(entityNumber, "validators")) {
                validatorArgs.addValidator(validator);
            }
            plugins.forEach(p -> p.onAddValidators(validatorArgs));

            List<ExtendedDataEntity> valid = validate(operationKey, bills, validatorArgs.getValidators(), option, result);
            if (valid.isEmpty()) {
                return result;
            }
            BeforeOperationArgs beforeArgs = new BeforeOperationArgs(operationKey, valid);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beforeExecuteOperationTransaction(beforeArgs);
                if (beforeArgs.cancel) {
                    result.setSuccess(false);
                    return result;
                }
            }
            DynamicObject[] dataEntities = beforeArgs.getDataEntities();
            Map<String, Map<Long, DynamicObject>> before = Store.get().snapshot();
            try {
                applyOwnChanges(operationKey, dataEntities);
                BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(operationKey, dataEntities);
                plugins.forEach(p -> p.beginOperationTransaction(beginArgs));
                write(operationKey, entityNumber, dataEntities);
                EndOperationTransactionArgs endArgs = new EndOperationTransactionArgs(operationKey, dataEntities);
                plugins.forEach(p -> p.endOperationTransaction(endArgs));
            } catch (RuntimeException e) {
                Store.get().restore(before);
                throw e;
            }
            AfterOperationArgs afterArgs = new AfterOperationArgs(operationKey, dataEntities);
            plugins.forEach(p -> p.afterExecuteOperationTransaction(afterArgs));
        } catch (KDInteractionException e) {
            fail(result, e.getMessage() + "\n(to confirm, run again with interactionconfirmresult=" + e.getKey() + ")");
        } catch (KDException e) {
            fail(result, e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            fail(result, e.toString());
        }
        return result;
    }

    /**
     * Refuses the bills not in the status the operation acts on (an empty status is A, a new bill's), then runs every
     * validator on the others; the bills without an error go on.
     */
    private static List<ExtendedDataEntity> validate(String operationKey, DynamicObject[] bills, List<AbstractValidator> validators,
                                                     OperateOption option, OperationResult result) {
        List<ExtendedDataEntity> inStatus = new ArrayList<>();
        for (int i = 0; i < bills.length; i++) {
            ExtendedDataEntity bill = new ExtendedDataEntity(bills[i], i);
            String status = bills[i].getString("billstatus").isEmpty() ? "A" : bills[i].getString("billstatus");
            String needed = STATUS_NEEDED.get(operationKey);
            if (needed == null || needed.equals(status)) {
                inStatus.add(bill);
            } else {
                result.addErrorInfo(new ValidationErrorInfo("", bill.getBillPkId(), i, 0, null, "status",
                        "bill status is " + status + "; " + operationKey + " acts on bills in status " + needed + ".", ErrorLevel.Error));
            }
        }
        ExtendedDataEntity[] all = inStatus.toArray(new ExtendedDataEntity[0]);
        for (AbstractValidator validator : validators) {
            validator.prepare(all, option, result);
            validator.validate();
        }
        Set<Integer> failed = new HashSet<>();
        for (ValidationErrorInfo info : result.getAllErrorInfo()) {
            if (info.getLevel() == ErrorLevel.Error) {
                failed.add(info.getDataEntityIndex());
            }
        }
        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (ExtendedDataEntity bill : all) {
            if (!failed.contains(bill.getDataEntityIndex())) {
                valid.add(bill);
            }
        }
        return valid;
    }

    /**
     * The fields an operation changes by itself: the pk, status and create time of a new bill, the modify time of a
     * saved one, its status, the audit date.
     */
    private static void applyOwnChanges(String operationKey, DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            boolean isNew = bill.getPkValue() == null || !bill.getDataEntityState().getFromDatabase();
            if (isNew && ("save".equals(operationKey) || "submit".equals(operationKey))) {
                bill.set("createtime", new Date());
            }
            switch (operationKey) {
                case "save":
                    if (isNew) {
                        if (bill.getPkValue() == null) {
                            bill.set("id", Store.get().genLongId());
                        }
                        bill.set("billstatus", "A");
                    }
                    bill.set("modifytime", new Date());
                    break;
                case "submit":
                    bill.set("billstatus", "B");
                    bill.set("modifytime", new Date());
                    break;
                case "unsubmit":
                case "unaudit":
                    bill.set("billstatus", "A");
                    break;
                case "audit":
                    bill.set("billstatus", "C");
                    bill.set("auditdate", new Date());
                    break;
                default:
                    break;
            }
        }
    }

    /** What the host writes after beginOperationTransaction: the bill's changed fields, or its deletion. */
    private static void write(String operationKey, String entityNumber, DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            switch (operationKey) {
                case "save":
                case "submit":
                case "unsubmit":
                case "audit":
                case "unaudit":
                    Store.get().save(bill, entityNumber);
                    break;
                case "delete":
                    Store.get().delete(entityNumber, new QFilter[]{new QFilter("id", "=", bill.getPkValue())});
                    break;
                default:
                    break;
            }
        }
    }

    private static void fail(OperationResult result, String message) {
        result.setSuccess(false);
        result.setMessage(message);
    }

    /** New instances of the classes the registration file names for the entity, in order. */
    @SuppressWarnings("unchecked")
    private static <T> List<T> create(String entityNumber, String kind) {
        List<T> instances = new ArrayList<>();
        JSONObject registration = registration().getJSONObject(kind);
        if (registration != null && registration.containsKey(entityNumber)) {
            for (Object className : registration.getJSONArray(entityNumber)) {
                try {
                    instances.add((T) Class.forName(className.toString()).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create " + className, e);
                }
            }
        }
        return instances;
    }

    private static JSONObject registration() {
        InputStream in = OperationServiceHelper.class.getClassLoader().getResourceAsStream(REGISTRATION);
        if (in == null) {
            throw new IllegalStateException(REGISTRATION + " not on the class path");
        }
        try (Scanner scanner = new Scanner(in, "UTF-8")) {
            return JSON.parseObject(scanner.useDelimiter("\\A").next());
        }
    }
}
