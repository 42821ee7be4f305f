/*
 * Drives input and sales invoices through submit, audit, unaudit, claim and unclaim over a seeded
 * store, and checks what each operation writes back to the invoice and to its contract's invoiced
 * totals. Every test seeds DATA with given, adds invoice rows with and, runs operations through
 * run and reads rows back with load, so each test builds its own state. The invoice builders fill
 * a claimed invoice of 100, or 113 with tax, and append the extra fields at the end of the row,
 * which the tests use to give a key such as contract or invoiceno a second value. Refusals go
 * through Rows.assertRefused, which needs the call to fail and every given text to appear among
 * its messages.
 */
package kd.pmgt.pmct.opplugin.lifecycle;

import static kd.pmgt.pmct.opplugin.Bills.and;
import static kd.pmgt.pmct.opplugin.Bills.given;
import static kd.pmgt.pmct.opplugin.Bills.load;
import static kd.pmgt.pmct.opplugin.Bills.messages;
import static kd.pmgt.pmct.opplugin.Bills.run;
import static kd.pmgt.pmct.opplugin.Bills.assertAmount;
import static kd.pmgt.pmct.opplugin.lifecycle.Rows.assertRefused;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

/** Input invoices (pmct_ininvoice) on payment contracts and sales invoices (pmct_outinvoice) on income contracts. */
class InvoiceOpTest {

    private static final String IN_INVOICE = "pmct_ininvoice";
    private static final String OUT_INVOICE = "pmct_outinvoice";
    /**
     * Supplier 14 is linked to business partner 20, and partner 21 is linked to no supplier; the
     * seller test relies on that gap. Income contract 102 carries project 16, which a claim copies
     * onto the sales invoice.
     */
    private static final String DATA = "{bd_bizpartner: [{id: 20}, {id: 21}], bd_supplier: [{id: 14, bizpartner: {entity: 'bd_bizpartner', id: 20}}],"
            + " bd_project: [{id: 16}], pmct_outcontract: [{id: 101, paydirection: 'out'}],"
            + " pmct_incontract: [{id: 102, paydirection: 'in', project: {entity: 'bd_project', id: 16}}]}";

    /** An input invoice of 100 (113 with tax) claimed on payment contract 101 of supplier 14, sold by its partner 20. */
    private static String inInvoice(long id, String status, String fields) {
        // The id drives the numbers, so invoice 401 gets bill JX-401 and invoice number N401; two
        // invoices share a number only when fields repeats invoiceno.
        return "{pmct_ininvoice: [{id: " + id + ", billno: 'JX-" + id + "', billstatus: '" + status + "', invoiceno: 'N" + id + "',"
                + " invoicecode: '3300', contract: {entity: 'pmct_outcontract', id: 101}, contpartb: {entity: 'bd_supplier', id: 14},"
                + " seller: {entity: 'bd_bizpartner', id: 20}, isclaimed: true, totalamount: 100, totaloftaxamount: 113" + fields + "}]}";
    }

    /** A sales invoice of 100 (113 with tax) claimed on income contract 102. */
    private static String outInvoice(long id, String status, String fields) {
        return "{pmct_outinvoice: [{id: " + id + ", billno: 'XX-" + id + "', billstatus: '" + status + "', invoiceno: 'N" + id + "',"
                + " invoicecode: '3300', contract: {entity: 'pmct_incontract', id: 102}, isclaimed: true, totalamount: 100,"
                + " totaloftaxamount: 113" + fields + "}]}";
    }

    /** The invoice totals of contract 101 or 102 (one contract table). */
    private static void assertInvoiced(long contractId, String ofTax, String amount) {
        // Both totals are read through pmct_outcontract, even for contract 102, which DATA seeds
        // under pmct_incontract.
        assertAmount(ofTax, load("pmct_outcontract", contractId), "totalinvoiceoftaxamount");
        assertAmount(amount, load("pmct_outcontract", contractId), "totalinvoiceamount");
    }

    @Test
    void inputInvoiceMovesContractInvoiceTotals() {
        given(DATA);
        and(inInvoice(401, "A", ""));
        assertTrue(run(IN_INVOICE, "submit", 401).isSuccess());
        assertTrue(run(IN_INVOICE, "audit", 401).isSuccess());
        // After audit, contract 101 holds the invoice's 113 and 100; the unaudit that follows
        // brings both back to 0.
        assertInvoiced(101, "113", "100");
        assertTrue(run(IN_INVOICE, "unaudit", 401).isSuccess());
        assertInvoiced(101, "0", "0");
        assertTrue(run(IN_INVOICE, "submit", 401).isSuccess());
        assertTrue(run(IN_INVOICE, "audit", 401).isSuccess());
        // Unclaim runs here on an audited invoice. Besides taking the totals off the contract, it
        // clears the contract reference and the claimed flag.
        assertTrue(run(IN_INVOICE, "unclaim", 401).isSuccess());
        assertInvoiced(101, "0", "0");
        assertNull(load(IN_INVOICE, 401).getDynamicObject("contract"));
        assertFalse(load(IN_INVOICE, 401).getBoolean("isclaimed"));
    }

    @Test
    void salesInvoiceMovesContractInvoiceTotals() {
        given(DATA);
        and(outInvoice(501, "A", ""));
        // Invoice 502 starts audited but unclaimed, with its contract blanked and isclaimed off,
        // so only the later claim ties it to a contract.
        and(outInvoice(502, "C", ", contract: null, isclaimed: false"));
        assertTrue(run(OUT_INVOICE, "submit", 501).isSuccess());
        assertTrue(run(OUT_INVOICE, "audit", 501).isSuccess());
        assertInvoiced(102, "113", "100");
        assertTrue(run(OUT_INVOICE, "unaudit", 501).isSuccess());
        assertInvoiced(102, "0", "0");

        // The contract is passed as an operation option. Because 502 is already audited, the claim
        // alone adds its 113 and 100 to contract 102 and puts the contract's project 16 on the
        // invoice.
        assertTrue(run(OUT_INVOICE, "claim", 502, "contract_id=102").isSuccess());
        assertInvoiced(102, "113", "100");
        assertEquals(16L, load(OUT_INVOICE, 502).getDynamicObject("project").getPkValue());
        assertTrue(run(OUT_INVOICE, "unclaim", 502).isSuccess());
        assertInvoiced(102, "0", "0");
        assertFalse(load(OUT_INVOICE, 502).getBoolean("isclaimed"));
    }

    @Test
    void claimCountsOnlyAuditedInvoices() {
        given(DATA);
        and(outInvoice(502, "B", ", contract: null, isclaimed: false"));
        // A claim on a submitted but unaudited invoice leaves the totals at 0; they move only when
        // the audit follows.
        assertTrue(run(OUT_INVOICE, "claim", 502, "contract_id=102").isSuccess());
        assertInvoiced(102, "0", "0");
        assertTrue(run(OUT_INVOICE, "audit", 502).isSuccess());
        assertInvoiced(102, "113", "100");
    }

    @Test
    void redInvoicesOffsetTheirBlueInvoiceOnceTheyCancelIt() {
        given(DATA);
        // Blue invoice 501 is audited with an empty reverseinvoice list. Red invoices 502 and 503
        // each point back to it, with tax-inclusive amounts of -50 and -63.
        and(outInvoice(501, "C", ", reverseinvoice: []"));
        and(outInvoice(502, "B", ", totaloftaxamount: -50, reverseinvoice: [{id: 5021, fbasedataid: {entity: 'pmct_outinvoice', id: 501}}]"));
        and(outInvoice(503, "B", ", totaloftaxamount: -63, reverseinvoice: [{id: 5031, fbasedataid: {entity: 'pmct_outinvoice', id: 501}}]"));
        assertTrue(run(OUT_INVOICE, "audit", 502).isSuccess());
        // After the first red audit, the blue's status stays empty because -50 covers only part of
        // its 113, yet its first reverseinvoice row now refers to red 502.
        assertEquals("", load(OUT_INVOICE, 501).getString("invoicestatus"));
        assertEquals(502L, load(OUT_INVOICE, 501).getDynamicObjectCollection("reverseinvoice").get(0).get("fbasedataid_id"));
        assertTrue(run(OUT_INVOICE, "audit", 503).isSuccess());
        // -50 plus -63 is -113, the whole of the blue's 113, and only then does the blue get
        // invoicestatus 3.
        assertEquals("3", load(OUT_INVOICE, 501).getString("invoicestatus"));
    }

    @Test
    void aRedInvoiceAuditedAgainAfterUnauditIsLinkedToItsBlueInvoiceOnce() {
        given(DATA);
        and(outInvoice(501, "C", ", reverseinvoice: []"));
        and(outInvoice(502, "B", ", totaloftaxamount: -113, reverseinvoice: [{id: 5021, fbasedataid: {entity: 'pmct_outinvoice', id: 501}}]"));
        // Runs audit, unaudit, submit and audit again; each run must succeed, and the operation
        // name serves as the failure message.
        for (String operation : new String[]{"audit", "unaudit", "submit", "audit"}) {
            assertTrue(run(OUT_INVOICE, operation, 502).isSuccess(), operation);
        }
        // The blue keeps a single reverseinvoice row, so the second audit of red 502 does not link
        // it twice.
        assertEquals(1, load(OUT_INVOICE, 501).getDynamicObjectCollection("reverseinvoice").size());
    }

    @Test
    void submitRefusesAnInvoiceNumberAlreadyInThePool() {
        given(DATA);
        and(inInvoice(401, "C", ""));
        and(inInvoice(402, "A", ", invoiceno: 'N401'"));
        // Audited invoice 401 already holds code 3300 and number N401, so submitting 402 with the
        // same number is refused with both values in the text.
        assertRefused(IN_INVOICE, "submit", 402, "发票代码为[3300],发票号码为[N401]的发票已经在进项发票池中存在");
        and(outInvoice(501, "C", ", invoicecode: ''"));
        and(outInvoice(502, "A", ", invoicecode: '', invoiceno: 'N501'"));
        // With invoicecode blanked on both sales invoices, the expected text names only the
        // number.
        assertRefused(OUT_INVOICE, "submit", 502, "发票号码为[N501]的发票已经在销项发票池中存在");
    }

    @Test
    void submitChecksSellerAsTheParameterSays() {
        String mismatch = "供应商和发票（发票代码为3300，发票号码为N401）销售方关联的供应商不一致。";
        given(DATA);
        // Parameter row 30 with invoicesellerparam 2 makes the seller check refuse, since invoice
        // 401's seller 21 is not partner 20 of supplier 14.
        and("{pmct_parameter: [{id: 30, invoicesellerparam: '2'}]}");
        and(inInvoice(401, "A", ", seller: {entity: 'bd_bizpartner', id: 21}"));
        assertRefused(IN_INVOICE, "submit", 401, mismatch);

        // Adding row 30 again with value 1 turns the same mismatch into a warning: submit succeeds
        // and the message carries the Warning prefix.
        and("{pmct_parameter: [{id: 30, invoicesellerparam: '1'}]}");
        OperationResult remind = run(IN_INVOICE, "submit", 401);
        assertTrue(remind.isSuccess());
        assertTrue(messages(remind).contains("Warning: " + mismatch), messages(remind));
    }

    @Test
    void unclaimAndUnauditRefusedWhileAPaymentApplicationUsesTheInvoice() {
        given(DATA);
        and(inInvoice(401, "C", ""));
        // A payment application whose subentry row refers to invoice 401 blocks both unclaim and
        // unaudit with one message naming bill FKSQ-601.
        and("{pmct_paymentapply: [{id: 601, billno: 'FKSQ-601', entryentity: [{id: 6011,"
                + " subentryentity: [{id: 6012, invoice: {entity: 'pmct_ininvoice', id: 401}}]}]}]}");
        String used = "付款申请单编码为：FKSQ-601中认领，不允许反认领或反审核";
        assertRefused(IN_INVOICE, "unclaim", 401, used);
        assertRefused(IN_INVOICE, "unaudit", 401, used);
        // The second case is built again from DATA, this time with a single-contract application
        // whose invoice row refers to 401, and only unclaim is checked.
        given(DATA);
        and(inInvoice(401, "C", ""));
        and("{pmct_applymentpay: [{id: 602, billno: 'FK-602', invoiceentry: [{id: 6021, invoice: {entity: 'pmct_ininvoice', id: 401}}]}]}");
        assertRefused(IN_INVOICE, "unclaim", 401, "付款申请单编码为：FK-602中认领");
    }
}
