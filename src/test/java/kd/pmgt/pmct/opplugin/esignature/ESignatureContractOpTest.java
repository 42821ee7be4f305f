/*
 * Checks that an electronic-sign payment contract must be signed before signcheck passes, and must
 * carry a signed text attachment before submit passes. A contract without electronic signing
 * submits freely.
 */
package kd.pmgt.pmct.opplugin.esignature;

import static kd.pmgt.pmct.opplugin.Bills.and;
import static kd.pmgt.pmct.opplugin.Bills.given;
import static kd.pmgt.pmct.opplugin.Bills.load;
import static kd.pmgt.pmct.opplugin.Bills.run;
import static kd.pmgt.pmct.opplugin.Bills.runAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

class ESignatureContractOpTest {

    @Test
    void anElectronicSignContractIsCheckedAndSubmittedOnlyWithItsSignedText() {
        given("{pmct_outcontract: [{id: 1001, billstatus: 'A', electronicsign: true, usersign: false, customersign: false},"
                + "{id: 1002, billstatus: 'A', electronicsign: false}]}");

        OperationResult check = run("pmct_outcontract", "signcheck", 1001);
        assertFalse(check.isSuccess());
        assertEquals("请先完成签章操作。", check.getMessage());
        // Running both contracts, with the unsigned 1001 listed second, still returns its message.
        assertEquals("请先完成签章操作。", runAll("pmct_outcontract", "signcheck", 1002, 1001).getMessage());

        OperationResult submit = run("pmct_outcontract", "submit", 1001);
        assertFalse(submit.isSuccess());
        assertEquals("提交失败，请维护正文签章附件。", submit.getMessage());
        // A refused submit leaves the bill in draft.
        assertEquals("A", load("pmct_outcontract", 1001).getString("billstatus"));

        // The attachment is keyed to the bill id as text and sits in the text attachment panel,
        // which is what lets 1001 submit.
        and("{bos_attachment: [{id: 5001, FInterID: '1001', fattachmentpanel: 'textattachmentpanel'}]}");
        assertTrue(run("pmct_outcontract", "submit", 1001).isSuccess());
        assertEquals("B", load("pmct_outcontract", 1001).getString("billstatus"));

        // 1002 has no electronic signing and submits without any attachment.
        assertTrue(run("pmct_outcontract", "submit", 1002).isSuccess());
        assertEquals("B", load("pmct_outcontract", 1002).getString("billstatus"));
    }
}
