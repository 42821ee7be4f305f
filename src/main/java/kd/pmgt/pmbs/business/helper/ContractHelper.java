/*
 * Keeps contract-side records in step with a contract, its invoices and its settlements.
 * updateContractListData reads the listing rows nested under each listing model entry of the
 * contract and upserts one pmct_contractlist record per row. It links parents only after every row
 * is gathered, then saves all records in one batch. updateContractInvoiceAmount reloads the
 * contract and moves its two invoice totals by the invoice amounts, with a sign chosen by the
 * operation key. The two query methods read the parameter table and sum checked settlements, and
 * neither writes data.
 */
package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 合同公共处理：合同清单 pmct_contractlist、合同累计开票金额、发票销售方校验参数、按供应商的结算金额。
 * 规则：合同清单主键即合同 listmodelentry.sublistentry 分录主键，按分录同名字段新增或更新（结算累计等其它字段保留），
 * 上级清单取分录 pid，合同状态为“审批中”时清单状态为已提交，否则为已审核；已从合同去掉的分录，其清单保持不变；
 * 新建清单的累计变更含税金额 chgoftaxamount 为 0（变更、补充协议、索赔审核时在其上累加）。
 * 开票金额：audit/claim 加、unaudit/unclaim 减，认领与反认领只计已审核发票，发票无合同时不处理。
 * 发票销售方校验参数取参数表 pmct_parameter 首行的 invoicesellerparam，无数据时不校验。
 */
public class ContractHelper {

    /**
     * Entity every listing record is loaded from and created in; a new record reuses the contract
     * row key, so one row maps to one record.
     */
    private static final String LIST_ENTITY = "pmct_contractlist";

    /**
     * Fields copied one to one from the contract row to the listing under the same name; fields
     * outside this list and outside the extra ones set below keep whatever the stored record had.
     */
    private static final String[] LIST_FIELDS = {"number", "name", "measureunit", "qty", "price", "amount", "taxrate", "rateobj",
            "tax", "taxprice", "oftax", "listingbudgetitem", "isleaf", "level", "sysnumber"};

    /**
     * 由合同清单分录新增或更新合同清单
     */
    public static void updateContractListData(DynamicObject contract) {
        // Computed once for the whole contract: the in-approval code gives the unchecked status
        // value, and every other status code gives checked.
        String status = ContractStatusEnum.INAUDIT.getValue().equals(contract.getDynamicObject("contractstatus").getString("number"))
                ? StatusEnum.UNCHECKED.getValue() : StatusEnum.CHECKED.getValue();
        // Insertion order keeps the records in contract entry order for the save; a repeated row
        // key replaces the earlier record.
        Map<Object, DynamicObject> listings = new LinkedHashMap<>(16);
        // The pid of each row, kept apart so that parents can be linked after all rows are loaded.
        Map<Object, Object> parentIds = new LinkedHashMap<>(16);
        for (DynamicObject model : contract.getDynamicObjectCollection("listmodelentry")) {
            for (DynamicObject row : model.getDynamicObjectCollection("sublistentry")) {
                // Each row costs one load; an existing record keeps the fields not overwritten
                // below, such as its accumulated change amount.
                DynamicObject listing = BusinessDataServiceHelper.loadSingle(row.getPkValue(), LIST_ENTITY);
                if (listing == null) {
                    listing = new DynamicObject(EntityMetadataCache.getDataEntityType(LIST_ENTITY));
                    listing.set("id", row.getPkValue());
                    // Only new records start the change total at zero; existing ones keep their
                    // accumulated value.
                    listing.set("chgoftaxamount", BigDecimal.ZERO);
                }
                for (String field : LIST_FIELDS) {
                    listing.set(field, row.get(field));
                }
                // These running fields are reset to the row values on every call, including for
                // existing records.
                listing.set("totalqty", row.get("qty"));
                listing.set("avgtaxprice", row.get("taxprice"));
                listing.set("curtaxprice", row.get("taxprice"));
                listing.set("lstoftaxamount", row.get("oftax"));
                listing.set("latestamount", row.get("amount"));
                listing.set("listingmodel", model.get("listmodelid"));
                listing.set("contract", contract);
                listing.set("contractid", contract.getPkValue().toString());
                listing.set("currency", contract.get("currency"));
                listing.set("paydirection", contract.get("paydirection"));
                listing.set("status", status);
                listing.set("enable", EnableEnum.ENABLE.getValue());
                listings.put(row.getPkValue(), listing);
                // Example: rows A and B, where B's pid is A, give B the parent A even if B comes
                // first.
                parentIds.put(row.getPkValue(), row.getLong("pid"));
            }
        }
        // Done after the loop so a child listed before its parent still finds it; a pid that names
        // no row of this contract sets parent to null.
        for (Map.Entry<Object, DynamicObject> entry : listings.entrySet()) {
            entry.getValue().set("parent", listings.get(parentIds.get(entry.getKey())));
        }
        // One batch save of new and updated records; records of rows no longer on the contract are
        // not touched.
        SaveServiceHelper.save(listings.values().toArray(new DynamicObject[0]));
    }

    /**
     * 更新合同累计开票金额（含税、不含税）
     */
    public static void updateContractInvoiceAmount(DynamicObject contract, DynamicObject invoice, String opKey) {
        // Claim and unclaim apply only to checked invoices; audit and unaudit apply whatever the
        // invoice status.
        boolean isClaimOp = "claim".equals(opKey) || "unclaim".equals(opKey);
        if (contract == null || (isClaimOp && !StatusEnum.CHECKED.getValue().equals(invoice.getString("billstatus")))) {
            return;
        }
        // Any key other than audit or claim subtracts. Example: a stored tax total of 1000 and an
        // invoice of 200 give 1200 on audit, and unaudit then brings it back to 1000.
        BigDecimal sign = "audit".equals(opKey) || "claim".equals(opKey) ? BigDecimal.ONE : BigDecimal.ONE.negate();
        // Reloaded from storage so the delta is applied to the saved totals, not to values on the
        // passed object.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), contract.getDynamicObjectType());
        stored.set("totalinvoiceoftaxamount",
                stored.getBigDecimal("totalinvoiceoftaxamount").add(invoice.getBigDecimal("totaloftaxamount").multiply(sign)));
        stored.set("totalinvoiceamount",
                stored.getBigDecimal("totalinvoiceamount").add(invoice.getBigDecimal("totalamount").multiply(sign)));
        SaveServiceHelper.update(stored);
    }

    /**
     * 发票销售方校验参数，取值见 InvoiceSellerParamEnum
     */
    public static String getInvoiceSellerParam() {
        // An empty filter array matches every row; queryOne yields a single row or null.
        DynamicObject param = QueryServiceHelper.queryOne("pmct_parameter", "invoicesellerparam", new QFilter[0]);
        return param == null ? null : param.getString("invoicesellerparam");
    }

    /**
     * 合同下某供应商已审核结算单的结算含税金额合计
     */
    public static BigDecimal getContractSettleAmountBySupplier(Object contractId, Object supplierId) {
        BigDecimal settleAmount = BigDecimal.ZERO;
        // All three conditions must hold: the same contract, the supplier in contpartb, and the
        // checked bill status.
        QFilter[] filters = new QFilter[]{new QFilter("contract", "=", contractId), new QFilter("contpartb", "=", supplierId),
                new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())};
        // Example: checked settlements of 300 and 200 give 500; with no match the result stays
        // zero.
        for (DynamicObject settle : QueryServiceHelper.query("pmct_outcontract_settle", "settleoftaxamount", filters)) {
            settleAmount = settleAmount.add(settle.getBigDecimal("settleoftaxamount"));
        }
        return settleAmount;
    }
}
