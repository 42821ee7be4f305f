/*
 * Links incoming invoices (pmct_ininvoice) to the two payment-apply entities and checks invoice
 * sellers against suppliers. verifyUnClaim and checkIsQuoteByCheckApplyPay both query
 * pmct_paymentapply first and turn to pmct_applymentpay only when that finds nothing.
 * deleteInvoice removes an invoice only when its invoicesourceid equals the given bill id. Both
 * checkInvoiceSeller overloads gather invoice primary keys and share checkSeller, which reads the
 * supplier's bizpartner once and compares it with each invoice's seller. The check methods return
 * the accumulated prompt text, and an empty string means nothing failed, so callers test the text
 * for emptiness rather than a boolean.
 */
package kd.pmgt.pmct.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 进项发票 pmct_ininvoice 与付款申请：付款申请单 pmct_paymentapply（entryentity.subentryentity.invoice）、
 * 付款申请 pmct_applymentpay（invoiceentry.invoice）。
 * 规则：反认领校验取任一状态下引用发票的付款申请（先 pmct_paymentapply）；是否仍被使用只看其它已审核的付款申请；
 * 由付款申请生成的发票（invoicesourceid 为该单主键）随单删除，发票云关联由调用方处理；
 * 销售方校验要求供应商的商务伙伴 bizpartner 与发票销售方 seller 相同，任一方为空即不一致；
 * 供应商未关联商务伙伴时 checkConSupplier 报错；组织不参与判断。
 */
public class InvoiceHelper {

    private static final String PAY_APPLY = "pmct_paymentapply";
    private static final String APPLY_PAYMENT = "pmct_applymentpay";
    /**
     * The path runs from the header through entry and sub-entry to the invoice reference, so a
     * filter on it matches a bill when any sub-entry row points at the invoice.
     */
    private static final String PAY_APPLY_INVOICE = "entryentity.subentryentity.invoice";
    private static final String APPLY_PAYMENT_INVOICE = "invoiceentry.invoice";

    /**
     * 引用该发票的付款申请，没有时为 null
     */
    public static DynamicObject verifyUnClaim(DynamicObject invoice) {
        // Only billno is loaded, which is enough to identify the referencing bill. There is no
        // status filter, so bills in any status count.
        DynamicObject quoteBill = BusinessDataServiceHelper.loadSingle(PAY_APPLY, "billno",
                new QFilter[]{new QFilter(PAY_APPLY_INVOICE, "=", invoice.getPkValue())});
        // This lookup runs only when no pmct_paymentapply references the invoice, so a hit in the
        // first entity wins even if pmct_applymentpay also references it.
        if (quoteBill == null) {
            quoteBill = BusinessDataServiceHelper.loadSingle(APPLY_PAYMENT, "billno",
                    new QFilter[]{new QFilter(APPLY_PAYMENT_INVOICE, "=", invoice.getPkValue())});
        }
        return quoteBill;
    }

    /**
     * 发票是否仍被 billId 以外的已审核付款申请引用
     */
    public static boolean checkIsQuoteByCheckApplyPay(DynamicObject invoice, String billId) {
        // The || short-circuits, so pmct_applymentpay is queried only when no other audited
        // pmct_paymentapply references the invoice. The id != billId filter excludes the bill
        // being processed, so an invoice used only by that bill yields false.
        return QueryServiceHelper.exists(PAY_APPLY, new QFilter[]{new QFilter(PAY_APPLY_INVOICE, "=", invoice.getPkValue()),
                new QFilter("id", "!=", billId), new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())})
                || QueryServiceHelper.exists(APPLY_PAYMENT, new QFilter[]{new QFilter(APPLY_PAYMENT_INVOICE, "=", invoice.getPkValue()),
                new QFilter("id", "!=", billId), new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())});
    }

    /**
     * 删除由付款申请 billId 生成的发票
     */
    public static void deleteInvoice(DynamicObject invoice, String billId) {
        // Both conditions must hold. An invoice whose invoicesourceid differs from billId matches
        // nothing and is kept, even though the bill references it.
        DeleteServiceHelper.delete("pmct_ininvoice", new QFilter[]{new QFilter("id", "=", invoice.getPkValue()),
                new QFilter("invoicesourceid", "=", billId)});
    }

    /**
     * 校验发票销售方与供应商，返回不一致的提示，一致时为空串
     */
    public static String checkInvoiceSeller(Long supplierId, Set<Long> invoiceIds) {
        // The set is copied into a list only to fit checkSeller's parameter type.
        return checkSeller(supplierId, new ArrayList<>(invoiceIds));
    }

    /**
     * 校验发票分录的销售方与供应商，返回不一致的提示，一致时为空串
     */
    public static String checkInvoiceSeller(Long supplierId, DynamicObjectCollection invoiceEntries, Long orgId) {
        // Collects the primary key of each entry's invoice reference, in entry order, for the
        // shared seller check.
        List<Object> invoiceIds = new ArrayList<>(invoiceEntries.size());
        for (DynamicObject entry : invoiceEntries) {
            invoiceIds.add(entry.getDynamicObject("invoice").getPkValue());
        }
        return checkSeller(supplierId, invoiceIds);
    }

    /**
     * 校验供应商已关联商务伙伴，返回未关联的提示，都已关联时为空串
     */
    public static String checkConSupplier(List<Long> supplierIds, DynamicObject org) {
        // A message is appended for every supplier that has no bizpartner, with no separator
        // between messages. Suppliers that have a partner add nothing.
        StringBuilder tip = new StringBuilder();
        // Ids in supplierIds that match no bd_supplier record produce no message, because only
        // loaded rows are visited.
        for (DynamicObject supplier : BusinessDataServiceHelper.load("bd_supplier", "name,bizpartner",
                new QFilter[]{new QFilter("id", "in", supplierIds)})) {
            if (supplier.getDynamicObject("bizpartner") == null) {
                tip.append(String.format(ResManager.loadKDString("供应商“%1$s”未关联商务伙伴，无法校验发票销售方。", "InvoiceHelper_0",
                        "pmgt-pmct-business"), supplier.getString("name")));
            }
        }
        return tip.toString();
    }

    private static String checkSeller(Long supplierId, List<?> invoiceIds) {
        // The supplier's bizpartner is read once and then compared with every loaded invoice.
        DynamicObject bizPartner = BusinessDataServiceHelper.loadSingle(supplierId, "bd_supplier").getDynamicObject("bizpartner");
        StringBuilder tip = new StringBuilder();
        for (DynamicObject invoice : BusinessDataServiceHelper.load("pmct_ininvoice", "invoiceno,invoicecode,seller",
                new QFilter[]{new QFilter("id", "in", invoiceIds)})) {
            DynamicObject seller = invoice.getDynamicObject("seller");
            // There is a mismatch when either side is null or the primary keys differ. For
            // example, partner 100 with seller 100 passes, while seller 200, or no seller at all,
            // appends a message.
            if (bizPartner == null || seller == null || !bizPartner.getPkValue().equals(seller.getPkValue())) {
                String invoiceCode = invoice.getString("invoicecode");
                // The message depends on the invoice code: with an empty code only the invoice
                // number is shown, otherwise both the code and the number are shown.
                tip.append(invoiceCode.isEmpty()
                        ? String.format(ResManager.loadKDString("供应商和发票（发票号码为%1$s）销售方关联的供应商不一致。", "InvoiceHelper_1",
                        "pmgt-pmct-business"), invoice.getString("invoiceno"))
                        : String.format(ResManager.loadKDString("供应商和发票（发票代码为%1$s，发票号码为%2$s）销售方关联的供应商不一致。",
                        "InvoiceHelper_2", "pmgt-pmct-business"), invoiceCode, invoice.getString("invoiceno")));
            }
        }
        // An empty string means every loaded invoice's seller matched the supplier's partner.
        return tip.toString();
    }
}
