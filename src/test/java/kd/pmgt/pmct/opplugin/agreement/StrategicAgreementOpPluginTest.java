/*
 * Runs a strategic agreement through save, submit, audit, signup, unsignup, invalid, unaudit and
 * delete, checking its agreementstate, billstatus and islatest flag along the way. It also covers
 * how audit links agreement 2001 to predecessor 2000 and to contracts that reference either one.
 * Each test seeds agreements with given, runs operations on 2001 through run, and reads the result
 * back with load.
 */
package kd.pmgt.pmct.opplugin.agreement;

import static kd.pmgt.pmct.opplugin.Bills.given;
import static kd.pmgt.pmct.opplugin.Bills.load;
import static kd.pmgt.pmct.opplugin.Bills.messages;
import static kd.pmgt.pmct.opplugin.Bills.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

class StrategicAgreementOpPluginTest {

    private static final String AGREEMENT = "pmct_strategicagreement";
    /**
     * An audited predecessor in state '4' marked as latest; agreement 2001 names it as
     * previousbill.
     */
    private static final String PREVIOUS = "{id: 2000, billstatus: 'C', agreementstate: '4', islatest: true}";

    /**
     * A draft whose validity runs from 2000-01-01 to 2999-12-31 and so covers any audit date. The
     * caller's fields come last and replace these defaults.
     */
    private static String agreement(String fields) {
        return "{id: 2001, billstatus: 'A', agreementstate: '0', previousbill: {entity: 'pmct_strategicagreement', id: 2000},"
                + " verifyvalid: true, contractdate: '2026-01-01', agreementvaliddate: '2000-01-01', agreementexpiredate: '2999-12-31',"
                + " adaptescope: 'A', partbscope: 'A'" + fields + "}";
    }

    private static String state() {
        return load(AGREEMENT, 2001).getString("agreementstate");
    }

    private static void ok(String operationKey) {
        OperationResult result = run(AGREEMENT, operationKey, 2001);
        // Uses the operation's messages as the failure text, so a refused step shows why it was
        // refused.
        assertTrue(result.isSuccess(), messages(result));
    }

    @Test
    void anAgreementGoesFromDraftThroughSigningToDeletion() {
        // With verifyvalid false, audit below gives state '2' and does not derive the state from
        // the dates.
        given("{pmct_strategicagreement: [" + PREVIOUS + "," + agreement(", verifyvalid: false") + "]}");
        ok("save");
        ok("submit");
        assertEquals("1", state());
        ok("audit");
        DynamicObject audited = load(AGREEMENT, 2001);
        assertEquals("2", audited.getString("agreementstate"));
        assertTrue(audited.getBoolean("islatest"));
        // Audit moves the islatest flag from predecessor 2000 to 2001.
        assertFalse(load(AGREEMENT, 2000).getBoolean("islatest"));
        ok("signup");
        assertEquals("4", state());
        assertTrue(load(AGREEMENT, 2001).getBoolean("issign"));
        ok("unsignup");
        assertEquals("2", state());
        ok("invalid");
        assertEquals("6", state());
        ok("unaudit");
        // Unaudit from state '6' returns the agreement to '0' and billstatus A.
        assertEquals("0", state());
        assertEquals("A", load(AGREEMENT, 2001).getString("billstatus"));
        ok("delete");
        assertNull(load(AGREEMENT, 2001));
        // Deleting 2001 gives the islatest flag back to 2000.
        assertTrue(load(AGREEMENT, 2000).getBoolean("islatest"));
    }

    @Test
    void auditOfASignedAgreementSetsTheStateFromTheAuditDateAgainstTheValidity() {
        // With verifyvalid true, audit picks the state from the dates: '4' inside the validity,
        // '3' when it starts in 2999, and '5' when it ended in 2000.
        given("{pmct_strategicagreement: [" + PREVIOUS + "," + agreement(", billstatus: 'B'") + "]}");
        ok("audit");
        assertEquals("4", state());
        given("{pmct_strategicagreement: [" + PREVIOUS + "," + agreement(", billstatus: 'B', agreementvaliddate: '2999-01-01'") + "]}");
        ok("audit");
        assertEquals("3", state());
        given("{pmct_strategicagreement: [" + PREVIOUS + "," + agreement(", billstatus: 'B', agreementexpiredate: '2000-12-31'") + "]}");
        ok("audit");
        assertEquals("5", state());
    }

    @Test
    void auditOfAChangeRepointsTheContractsAndAuditOfACancelCancelsThePreviousAgreement() {
        // With agreementbillfrom '1', audit moves contract 1003 from agreement 2000 to 2001.
        given("{pmct_strategicagreement: [" + PREVIOUS + "," + agreement(", billstatus: 'B', agreementbillfrom: '1'") + "],"
                + " pmct_outcontract: [{id: 1003, strategicagreement: {entity: 'pmct_strategicagreement', id: 2000}}]}");
        ok("audit");
        assertEquals(2001L, load("pmct_outcontract", 1003).getDynamicObject("strategicagreement").getPkValue());

        // With agreementbillfrom '2', audit sets both 2001 and predecessor 2000 to state '6'.
        given("{pmct_strategicagreement: [" + PREVIOUS + "," + agreement(", billstatus: 'B', agreementbillfrom: '2'") + "]}");
        ok("audit");
        assertEquals("6", state());
        assertEquals("6", load(AGREEMENT, 2000).getString("agreementstate"));
    }

    @Test
    void submitAndSaveRefuseARenewalNotAfterTheExpiryAndAnEmptyRequiredField() {
        // The renewal delay date 2026-10-01 falls before the expiry date 2026-12-31, so submit
        // fails and the bill stays in A.
        given("{pmct_strategicagreement: [" + agreement(", renew: true, renewstatement: '续签', agreementexpiredate: '2026-12-31',"
                + " agreementdelaydate: '2026-10-01'") + "]}");
        OperationResult submit = run(AGREEMENT, "submit", 2001);
        assertEquals("协议延迟日期不能早于原协议结束日期。", submit.getMessage());
        assertEquals("A", load(AGREEMENT, 2001).getString("billstatus"));

        // With isagreementamount set, an amount of 0 counts as empty, and save fails.
        given("{pmct_strategicagreement: [" + agreement(", isagreementamount: true, agreementamount: 0") + "]}");
        OperationResult save = run(AGREEMENT, "save", 2001);
        assertFalse(save.isSuccess());
        assertEquals("协议总价不能为空。", save.getMessage());
    }

    @Test
    void unsignupAndUnauditAreRefusedWhileAContractReferencesTheAgreement() {
        given("{pmct_strategicagreement: [" + agreement(", billstatus: 'C', agreementstate: '4', issign: true") + "],"
                + " pmct_outcontract: [{id: 1003, strategicagreement: {entity: 'pmct_strategicagreement', id: 2001}}]}");
        // Contract 1003 references signed agreement 2001, so unsignup fails and leaves the state
        // at '4'; unaudit also fails and names the referencing entity.
        OperationResult unsignup = run(AGREEMENT, "unsignup", 2001);
        assertEquals("该战略协议已被后续业务引用，无法反签订，请删除与本协议相关单据。", unsignup.getMessage());
        assertEquals("4", state());
        OperationResult unaudit = run(AGREEMENT, "unaudit", 2001);
        assertFalse(unaudit.isSuccess());
        assertTrue(messages(unaudit).contains("当前战略协议已被单据“pmct_outcontract”引用，不能执行此操作。"), messages(unaudit));
    }
}
