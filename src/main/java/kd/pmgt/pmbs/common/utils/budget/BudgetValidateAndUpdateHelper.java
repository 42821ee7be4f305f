/*
 * Validation methods work out, without writing anything, how each budget item's occupancy would
 * move, and report items that would pass the limit or reach the remind level. Update methods then
 * post that movement to the contract budget rows and the project budget tree. Validation and
 * posting share one rule: a contract's occupancy on an item is the largest submitted amount over
 * the four amount types, so a bill moves the project budget only by how much it raises or lowers
 * that maximum. Update methods keep one use record per bill, contract, amount type and item.
 * Submit writes it, audit rewrites it with the audited amount, and unsubmit or unaudit reverse
 * what it holds and delete it. Update methods post without checking limits; only validate compares
 * against budgetamount.
 */
package kd.pmgt.pmbs.common.utils.budget;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;

/**
 * 项目预算执行：校验与更新。
 * <p>
 * 合同预算 pmbs_contractbudget 按合同、预算项各一行，按金额类型（PerformAmountTypeEnum 的值为字段前缀：contract、settle、payapply、
 * actual）记提交（含在途）金额 *submitamt 与审核金额 *auditamt，项目币在无后缀字段，合同币在 ex 后缀字段。
 * 合同对预算项的占用 occupyamt 取各金额类型提交金额中的最大值（同一合同的结算、付款不重复占用），performamt 取审核金额中的最大值。
 * 项目预算 pmas_projectbudget 的 occupyamt 随合同占用的变化增减，并逐级累加到上级预算项（parent）。
 * 每张单据在预算使用记录 pmbs_budgetuserecord 中按预算项各记一行（提交时记录，审核时盖章），撤销提交、反审核按记录撤回。
 * 控制规则：占用超过预算金额 budgetamount 即超出控制限额；预算项填写提醒比例 remindratio（%）时，占用达到预算金额的该比例即提醒。
 */
public class BudgetValidateAndUpdateHelper {

    private static final String CONTRACT_BUDGET = "pmbs_contractbudget";
    private static final String PROJECT_BUDGET = "pmas_projectbudget";
    private static final String USE_RECORD = "pmbs_budgetuserecord";
    /**
     * occupancy takes the maximum over exactly these prefixes; an amount type whose value is not
     * listed here is still written by post but never counts towards occupyamt or performamt.
     */
    private static final String[] AMOUNT_PREFIXES = {"contract", "settle", "payapply", "actual"};
    /** 合同预算行与预算使用记录读写的字段 */
    private static final String LEDGER_FIELDS = "contract,budgetitem,projectcurrency,contractcurrency,occupyamt,performamt,occupyamtex,performamtex,"
            + "contractsubmitamt,contractauditamt,contractsubmitamtex,contractauditamtex,settlesubmitamt,settleauditamt,settlesubmitamtex,settleauditamtex,"
            + "payapplysubmitamt,payapplyauditamt,payapplysubmitamtex,payapplyauditamtex,actualsubmitamt,actualauditamt,actualsubmitamtex,actualauditamtex";
    /**
     * Columns records() loads; the unsubmit and unaudit paths read budgetitem, amount, amountex
     * and status back from them.
     */
    private static final String RECORD_FIELDS = "formbillid,billid,contract,amounttype,budgetitem,contractcurrency,billno,billname,creator,createdate,"
            + "auditor,auditdate,amount,amountex,status";

    /**
     * Submit check: each amount is added with a positive sign to this amount type's submitted
     * column before the contract's maximum is recomputed.
     */
    public static BudgetValidateInfo validateBudgetAmountOnSubmit(Map<String, BigDecimal> amountMap, String contractId, PerformAmountTypeEnum amountType) {
        return validate(amountMap, BigDecimal.ONE, contractId, amountType);
    }

    /**
     * Unsubmit check: amounts are applied negatively, so items whose occupancy only falls give no
     * positive change and validate reports nothing for them.
     */
    public static BudgetValidateInfo validateBudgetAmountOnUnSubmit(Map<String, BigDecimal> amountMap, String contractId, PerformAmountTypeEnum amountType) {
        return validate(amountMap, BigDecimal.ONE.negate(), contractId, amountType);
    }

    /**
     * 审核：本次金额与提交时记录的差额；反审核：撤回记录的金额（无记录时撤回本次金额）
     */
    public static BudgetValidateInfo validateBudgetAmountOnAuditAndUnaudit(Map<String, BigDecimal> amountMap, String contractId, long billId,
                                                                          String formBillId, PerformAmountTypeEnum amountType, boolean isUnaudit) {
        // Amounts the submit step recorded for this bill, keyed by budget item id.
        Map<String, BigDecimal> recorded = new HashMap<>();
        for (DynamicObject record : records(formBillId, billId, contractId, amountType)) {
            recorded.put(record.getDynamicObject("budgetitem").getPkValue().toString(), record.getBigDecimal("amount"));
        }
        Map<String, BigDecimal> changes = new LinkedHashMap<>();
        // Items on the bill now and items only in the records both count; an item dropped from the
        // bill since submit gives a negative change on audit.
        for (String itemId : union(amountMap, recorded)) {
            BigDecimal amount = amountOf(amountMap, itemId);
            if (isUnaudit) {
                // Unaudit withdraws each item's recorded amount. Only when the bill has no records
                // at all does it fall back to the amounts passed in, and an item missing from a
                // non-empty record set contributes zero.
                changes.put(itemId, (recorded.isEmpty() ? amount : amountOf(recorded, itemId)).negate());
            } else {
                // Example: 300 recorded at submit and 350 now gives 50, so only the increase is
                // checked against the limit.
                changes.put(itemId, amount.subtract(amountOf(recorded, itemId)));
            }
        }
        // Signs are already in the changes, so validate applies them unchanged.
        return validate(changes, BigDecimal.ONE, contractId, amountType);
    }

    public static void updateBudgetOnSubmit(Map<String, BigDecimal> projectAmountMap, Map<String, BigDecimal> contractAmountMap, PerformBillInfo info) {
        // Earlier records of this bill are removed first, so the loop leaves one unchecked record
        // per item on the bill.
        deleteRecords(info.formBillId, info.id, info.contractId, info.amountType);
        // An item present in only one of the two maps posts zero in the other currency.
        for (String itemId : union(projectAmountMap, contractAmountMap)) {
            BigDecimal amount = amountOf(projectAmountMap, itemId);
            BigDecimal amountEx = amountOf(contractAmountMap, itemId);
            // Only the submitted columns move here; audit columns get zero, and the contract
            // currency from info is written onto the ledger row.
            post(info.contractId, itemId, info.amountType, amount, BigDecimal.ZERO, amountEx, BigDecimal.ZERO, info.contractCurrency);
            saveRecord(newRecord(info, itemId), info, amount, amountEx, StatusEnum.UNCHECKED);
        }
    }

    public static void updateBudgetOnUnsubmit(Map<String, BigDecimal> projectAmountMap, Map<String, BigDecimal> contractAmountMap, PerformBillInfo info) {
        // The reversal uses the recorded amounts in both currencies rather than the maps passed
        // in, so it undoes the last recorded amounts even if the bill has changed since.
        for (DynamicObject record : records(info.formBillId, info.id, info.contractId, info.amountType)) {
            // A null currency leaves the ledger row's contract currency as it is.
            post(info.contractId, record.getDynamicObject("budgetitem").getPkValue().toString(), info.amountType,
                    record.getBigDecimal("amount").negate(), BigDecimal.ZERO, record.getBigDecimal("amountex").negate(), BigDecimal.ZERO, null);
        }
        // Records are deleted only after every reversal has been posted.
        deleteRecords(info.formBillId, info.id, info.contractId, info.amountType);
    }

    public static void updateBudgetOnAudit(Map<String, BigDecimal> projectAmountMap, Map<String, BigDecimal> contractAmountMap, PerformBillInfo info) {
        // Records written at submit, keyed by item id, so the submitted amounts can be netted out.
        Map<String, DynamicObject> recorded = new HashMap<>();
        for (DynamicObject record : records(info.formBillId, info.id, info.contractId, info.amountType)) {
            recorded.put(record.getDynamicObject("budgetitem").getPkValue().toString(), record);
        }
        // Three-way union: an item found only in the records, because it was removed from the bill
        // since submit, is still posted with zero amounts.
        for (String itemId : union(projectAmountMap, contractAmountMap, recorded)) {
            DynamicObject record = recorded.get(itemId);
            BigDecimal amount = amountOf(projectAmountMap, itemId);
            BigDecimal amountEx = amountOf(contractAmountMap, itemId);
            BigDecimal submitted = record == null ? BigDecimal.ZERO : record.getBigDecimal("amount");
            BigDecimal submittedEx = record == null ? BigDecimal.ZERO : record.getBigDecimal("amountex");
            // Submitted columns move by the difference so they end at the audited amount, while
            // audit columns take the full amount. Example: 300 submitted and 350 audited posts +50
            // submitted and +350 audited; for an item removed from the bill the difference is -300
            // and the audit part is 0.
            post(info.contractId, itemId, info.amountType, amount.subtract(submitted), amount, amountEx.subtract(submittedEx), amountEx,
                    info.contractCurrency);
            // Reuses the submit record when there is one, otherwise creates one, and stamps it
            // checked with the audited amounts.
            saveRecord(record == null ? newRecord(info, itemId) : record, info, amount, amountEx, StatusEnum.CHECKED);
        }
    }

    public static void updateBudgetOnUnaudit(Map<String, BigDecimal> projectAmountMap, Map<String, BigDecimal> contractAmountMap, String formBillId,
                                             long billId, String contractId, PerformAmountTypeEnum amountType) {
        // Each record is reversed by its own status. A checked record withdraws both submitted and
        // audited columns; an unchecked one withdraws only the submitted columns, since submit
        // posted zero to the audit columns.
        for (DynamicObject record : records(formBillId, billId, contractId, amountType)) {
            boolean audited = StatusEnum.CHECKED.getValue().equals(record.getString("status"));
            BigDecimal amount = record.getBigDecimal("amount").negate();
            BigDecimal amountEx = record.getBigDecimal("amountex").negate();
            post(contractId, record.getDynamicObject("budgetitem").getPkValue().toString(), amountType, amount,
                    audited ? amount : BigDecimal.ZERO, amountEx, audited ? amountEx : BigDecimal.ZERO, null);
        }
        // With the records deleted, the bill leaves neither audited nor submitted amounts on the
        // ledger after unaudit.
        deleteRecords(formBillId, billId, contractId, amountType);
    }

    /**
     * 合同币转项目币的汇率
     */
    public static BigDecimal getExchangeRate(DynamicObject contract, DynamicObject proApproval) {
        DynamicObject org = proApproval.getDynamicObject("org");
        DynamicObject proCurrency = proApproval.getDynamicObject("currencyfield");
        DynamicObject contractCurrency = contract.getDynamicObject("currency");
        DynamicObject stdCurrency = contract.getDynamicObject("stdcurrency");
        // Same currency on project and contract gives a rate of one.
        if (proCurrency != null && contractCurrency != null && proCurrency.getPkValue().equals(contractCurrency.getPkValue())) {
            return BigDecimal.ONE;
        }
        // When the project currency is the contract's standard currency, the contract's own
        // exchangerate field is used instead of a table lookup.
        if (proCurrency != null && stdCurrency != null && proCurrency.getPkValue().equals(stdCurrency.getPkValue())) {
            return contract.getBigDecimal("exchangerate");
        }
        // The default of one stands when the org or either currency is missing, or when the org
        // has no rate table.
        BigDecimal exchangeRate = BigDecimal.ONE;
        if (org != null && proCurrency != null && contractCurrency != null) {
            DynamicObject exRateTable = CurrencyHelper.getExRateTable(org.getLong("id"));
            if (exRateTable != null) {
                // Rate from contract currency to project currency in the org's table, taken at the
                // contract's createtime.
                exchangeRate = CurrencyHelper.getExChangeRate(contractCurrency.getLong("id"), proCurrency.getLong("id"),
                        exRateTable.getLong("id"), contract.getDate("createtime"));
            }
        }
        return exchangeRate;
    }

    /**
     * 校验本次金额变化后，预算项及其上级的占用是否超出控制限额或达到提醒额度；返回的预算项 occupyamt 为变化后的占用
     */
    private static BudgetValidateInfo validate(Map<String, BigDecimal> amountMap, BigDecimal sign, String contractId, PerformAmountTypeEnum amountType) {
        // Net occupancy change per budget node pk, summed over every entry whose chain passes
        // through that node, so a parent shared by two items sees both changes.
        Map<Object, BigDecimal> changes = new HashMap<>();
        // Items in entry order; each item is also the object returned when the item itself is the
        // offending node.
        Map<String, DynamicObject> items = new LinkedHashMap<>();
        for (Map.Entry<String, BigDecimal> entry : amountMap.entrySet()) {
            // A contractId of "0" skips the ledger lookup, so the contract counts as holding no
            // amounts yet.
            DynamicObject ledger = "0".equals(contractId) ? null : ledger(contractId, entry.getKey());
            // before is the current maximum of the submitted columns, and after recomputes it with
            // this bill's signed amount added to its own type's column. Example: 300 submitted on
            // the contract and a settlement of 350 gives before 300, after 350 and change 50,
            // while a settlement of 200 gives change 0.
            BigDecimal before = occupancy(ledger, "submitamt", null, BigDecimal.ZERO);
            BigDecimal after = occupancy(ledger, "submitamt", amountType.getValue() + "submitamt", entry.getValue().multiply(sign));
            DynamicObject item = BusinessDataServiceHelper.loadSingle(entry.getKey(), PROJECT_BUDGET);
            items.put(entry.getKey(), item);
            // The change goes to the item and to every ancestor, following parent links until a
            // node has none.
            for (DynamicObject node = item; node != null; node = parentOf(node)) {
                changes.merge(node.getPkValue(), after.subtract(before), BigDecimal::add);
            }
        }
        // Ancestors are loaded once per pk, so every item sharing a parent gets the same object in
        // its result.
        Map<Object, DynamicObject> nodes = new HashMap<>();
        Map<DynamicObject, DynamicObject> outOfControl = new LinkedHashMap<>();
        Map<DynamicObject, DynamicObject> outOfRemind = new LinkedHashMap<>();
        for (DynamicObject item : items.values()) {
            for (DynamicObject node = item; node != null; node = parentOf(node)) {
                BigDecimal change = changes.get(node.getPkValue());
                // A zero or negative change cannot push a node over its limit and is not reported.
                if (change.signum() <= 0) {
                    continue;
                }
                // The item itself is reported as loaded above; an ancestor comes from the per-pk
                // cache.
                DynamicObject shown = node == item ? item
                        : nodes.computeIfAbsent(node.getPkValue(), pk -> BusinessDataServiceHelper.loadSingle(pk, PROJECT_BUDGET));
                // occupy is the node's stored occupancy plus the net change. It is written onto
                // the reported object, which is not saved.
                BigDecimal occupy = node.getBigDecimal("occupyamt").add(change);
                shown.set("occupyamt", occupy);
                BigDecimal budgetAmount = node.getBigDecimal("budgetamount");
                BigDecimal remindRatio = node.getBigDecimal("remindratio");
                // Strictly above budgetamount is out of control; equal to it is not.
                if (occupy.compareTo(budgetAmount) > 0) {
                    // putIfAbsent keeps the first offending node met while walking upward, so an
                    // item is reported with itself before any ancestor.
                    outOfControl.putIfAbsent(item, shown);
                } else if (remindRatio.signum() > 0
                        && occupy.multiply(BigDecimal.valueOf(100)).compareTo(budgetAmount.multiply(remindRatio)) >= 0) {
                    // Remind compares occupy × 100 with budgetamount × remindratio, which avoids
                    // division. Example: 500 occupied against a limit of 600 at 80 gives 50000 ≥
                    // 48000, so the item is reminded. A zero ratio never reminds, and a node
                    // already over its limit is not also tested for remind.
                    outOfRemind.putIfAbsent(item, shown);
                }
            }
        }
        // Out-of-control pairs are returned whenever any exist, otherwise the remind pairs; each
        // pair is keyed by the item and valued by the node that triggered it.
        return new BudgetValidateInfo(!outOfControl.isEmpty(), !outOfRemind.isEmpty(), outOfControl.isEmpty() ? outOfRemind : outOfControl);
    }

    /**
     * Reloads the parent in full from the project budget entity at each step; null ends every
     * upward walk.
     */
    private static DynamicObject parentOf(DynamicObject budgetItem) {
        DynamicObject parent = budgetItem.getDynamicObject("parent");
        return parent == null ? null : BusinessDataServiceHelper.loadSingle(parent.getPkValue(), PROJECT_BUDGET);
    }

    /**
     * 合同在预算项上的占用：各金额类型中 suffix 金额的最大值，changedField 先加上 change
     */
    private static BigDecimal occupancy(DynamicObject ledger, String suffix, String changedField, BigDecimal change) {
        // Starts null so the first prefix's amount becomes the starting maximum even when every
        // amount is negative.
        BigDecimal occupancy = null;
        for (String prefix : AMOUNT_PREFIXES) {
            BigDecimal amount = ledger == null ? BigDecimal.ZERO : ledger.getBigDecimal(prefix + suffix);
            // Only the column named changedField gets the change; a null changedField matches
            // none, which gives the plain maximum.
            if ((prefix + suffix).equals(changedField)) {
                amount = amount.add(change);
            }
            occupancy = occupancy == null || amount.compareTo(occupancy) > 0 ? amount : occupancy;
        }
        return occupancy;
    }

    /**
     * One contract budget row per contract and item. Null when there is none, which validate
     * treats as all zero and post replaces with a new row.
     */
    private static DynamicObject ledger(String contractId, String itemId) {
        return BusinessDataServiceHelper.loadSingle(CONTRACT_BUDGET, LEDGER_FIELDS,
                new QFilter[]{new QFilter("contract", "=", contractId), new QFilter("budgetitem", "=", itemId)});
    }

    /**
     * 记入合同预算，并把合同占用的变化记入项目预算项及其上级
     */
    private static void post(String contractId, String itemId, PerformAmountTypeEnum amountType, BigDecimal submit, BigDecimal audit,
                             BigDecimal submitEx, BigDecimal auditEx, DynamicObject contractCurrency) {
        // The item is loaded before the ledger because a new ledger row takes its projectcurrency
        // from it.
        DynamicObject item = BusinessDataServiceHelper.loadSingle(itemId, PROJECT_BUDGET);
        DynamicObject ledger = ledger(contractId, itemId);
        if (ledger == null) {
            // A new row is created for the first posting of this contract on this item, with the
            // contract reference loaded from pmct_contracttpl.
            ledger = new DynamicObject(EntityMetadataCache.getDataEntityType(CONTRACT_BUDGET));
            ledger.set("contract", BusinessDataServiceHelper.loadSingle(contractId, "pmct_contracttpl"));
            ledger.set("budgetitem", item);
            ledger.set("projectcurrency", item.getDynamicObject("currency"));
        }
        // A null currency, as unsubmit and unaudit pass, keeps whatever contract currency the row
        // already has.
        if (contractCurrency != null) {
            ledger.set("contractcurrency", contractCurrency);
        }
        String prefix = amountType.getValue();
        // Only this amount type's four columns move, each by its delta; negative deltas reverse
        // earlier postings.
        ledger.set(prefix + "submitamt", ledger.getBigDecimal(prefix + "submitamt").add(submit));
        ledger.set(prefix + "auditamt", ledger.getBigDecimal(prefix + "auditamt").add(audit));
        ledger.set(prefix + "submitamtex", ledger.getBigDecimal(prefix + "submitamtex").add(submitEx));
        ledger.set(prefix + "auditamtex", ledger.getBigDecimal(prefix + "auditamtex").add(auditEx));
        // Occupancy is read before the recomputation, so the project budget moves by the change in
        // the maximum, not by the posted amount.
        BigDecimal before = ledger.getBigDecimal("occupyamt");
        // All four derived amounts are recomputed from the columns on every posting, so they stay
        // the maxima whatever order postings arrive in.
        ledger.set("occupyamt", occupancy(ledger, "submitamt", null, BigDecimal.ZERO));
        ledger.set("performamt", occupancy(ledger, "auditamt", null, BigDecimal.ZERO));
        ledger.set("occupyamtex", occupancy(ledger, "submitamtex", null, BigDecimal.ZERO));
        ledger.set("performamtex", occupancy(ledger, "auditamtex", null, BigDecimal.ZERO));
        SaveServiceHelper.save(new DynamicObject[]{ledger});
        // Example: 300 submitted on the contract, then a settlement posts 350 submitted, so
        // occupyamt goes from 300 to 350 and a change of 50 is added to the item and each
        // ancestor. The settlement's unsubmit posts -350, and the change is -50.
        BigDecimal change = ledger.getBigDecimal("occupyamt").subtract(before);
        if (change.signum() != 0) {
            // Each node is saved as it is updated; a zero change saves nothing on the project
            // budget.
            for (DynamicObject node = item; node != null; node = parentOf(node)) {
                node.set("occupyamt", node.getBigDecimal("occupyamt").add(change));
                SaveServiceHelper.save(new DynamicObject[]{node});
            }
        }
    }

    /**
     * amounttype is filtered by the enum constant name, the same form newRecord stores, not the
     * field prefix that getValue returns.
     */
    private static QFilter[] recordFilters(String formBillId, long billId, String contractId, PerformAmountTypeEnum amountType) {
        return new QFilter[]{new QFilter("formbillid", "=", formBillId), new QFilter("billid", "=", billId),
                new QFilter("contract", "=", contractId), new QFilter("amounttype", "=", amountType.name())};
    }

    private static DynamicObject[] records(String formBillId, long billId, String contractId, PerformAmountTypeEnum amountType) {
        return BusinessDataServiceHelper.load(USE_RECORD, RECORD_FIELDS, recordFilters(formBillId, billId, contractId, amountType));
    }

    /**
     * Deletes every record of this bill, contract and amount type, across all items.
     */
    private static void deleteRecords(String formBillId, long billId, String contractId, PerformAmountTypeEnum amountType) {
        DeleteServiceHelper.delete(USE_RECORD, recordFilters(formBillId, billId, contractId, amountType));
    }

    private static DynamicObject newRecord(PerformBillInfo info, String itemId) {
        DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType(USE_RECORD));
        record.set("formbillid", info.formBillId);
        record.set("billid", info.id);
        record.set("contract", BusinessDataServiceHelper.loadSingle(info.contractId, "pmct_contracttpl"));
        record.set("amounttype", info.amountType.name());
        record.set("budgetitem", BusinessDataServiceHelper.loadSingle(itemId, PROJECT_BUDGET));
        // The contract currency is set only when the record is created; saveRecord does not touch
        // it.
        record.set("contractcurrency", info.contractCurrency);
        return record;
    }

    /**
     * Header fields and amounts are overwritten on each save, so an audit refreshes the billno,
     * auditor and dates taken at submit.
     */
    private static void saveRecord(DynamicObject record, PerformBillInfo info, BigDecimal amount, BigDecimal amountEx, StatusEnum status) {
        record.set("billno", info.billNo);
        record.set("billname", info.billName);
        record.set("creator", info.creator);
        record.set("createdate", info.createDate);
        record.set("auditor", info.auditor);
        record.set("auditdate", info.auditDate);
        record.set("amount", amount);
        record.set("amountex", amountEx);
        record.set("status", status.getValue());
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    private static BigDecimal amountOf(Map<String, BigDecimal> amounts, String itemId) {
        // A missing map and a missing item both read as zero, so callers can pass maps that cover
        // different items.
        BigDecimal amount = amounts == null ? null : amounts.get(itemId);
        return amount == null ? BigDecimal.ZERO : amount;
    }

    /**
     * 各金额表（可为空）中的预算项
     */
    @SafeVarargs
    private static Set<String> union(Map<String, ?>... amountMaps) {
        // Insertion order follows the first map, then adds new ids from later maps; duplicates
        // collapse.
        Set<String> itemIds = new LinkedHashSet<>();
        for (Map<String, ?> amountMap : amountMaps) {
            if (amountMap != null) {
                itemIds.addAll(amountMap.keySet());
            }
        }
        return itemIds;
    }
}
