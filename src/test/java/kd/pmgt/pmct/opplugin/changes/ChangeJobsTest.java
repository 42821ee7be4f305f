/*
 * Runs contract revisions, change bills, supplementary agreements and claims through submit, audit
 * and unaudit, in the out and in directions. Each test checks what audit writes to the contract,
 * its listings, its payment items under PAY and its collection items under COL, and what unaudit
 * takes back. Fixtures build on CONTRACTS and add the bill under test. Records are read with load,
 * searched by field with where, and checked absent with assertNone.
 */
package kd.pmgt.pmct.opplugin.changes;

import static kd.pmgt.pmct.opplugin.Bills.given;
import static kd.pmgt.pmct.opplugin.Bills.load;
import static kd.pmgt.pmct.opplugin.changes.ChangeBills.CONTRACTS;
import static kd.pmgt.pmct.opplugin.changes.ChangeBills.COL;
import static kd.pmgt.pmct.opplugin.changes.ChangeBills.CUR;
import static kd.pmgt.pmct.opplugin.changes.ChangeBills.IN;
import static kd.pmgt.pmct.opplugin.changes.ChangeBills.OUT;
import static kd.pmgt.pmct.opplugin.changes.ChangeBills.PAY;
import static kd.pmgt.pmct.opplugin.Bills.assertAmount;
import static kd.pmgt.pmct.opplugin.changes.ChangeBills.assertNone;
import static kd.pmgt.pmct.opplugin.changes.ChangeBills.listing;
import static kd.pmgt.pmct.opplugin.changes.ChangeBills.ok;
import static kd.pmgt.pmct.opplugin.Bills.where;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

/** One test per change-bill job (submit, audit, unaudit through the registered plug-ins), both directions where it has them. */
class ChangeJobsTest {

    @Test
    void aRevisionCopiesItsHeaderKeepsVersionOneRegeneratesTheItemsAndUnauditPutsThePreviousVersionBack() {
        // Revision 300 has three plan rows: 301 on item 111, 302 on item 112, and 303 with
        // conpayitemid 0, which names no item. Revision 360 is already in status B, and attachment
        // 801 is bound to FInterID '100'.
        given("{" + CONTRACTS + ", bos_attachment: [{id: 801, FInterID: '100', fattachmentpanel: 'textattachmentpanel', name: '合同.pdf'}],"
                + " pmct_contractrevision: [{id: 300, billstatus: 'A', contract: " + OUT + ", contractno: 'FK-1', contractname: '土建施工合同（修订）',"
                + "  payrate: 85, versionnumber: 2, originaloftaxamount: 1090, outcontpayplanentry: [{id: 301, payamount: 436, conpayitemid: 111,"
                + "  payplansourceid: '101'}, {id: 302, payamount: 545, conpayitemid: 112, payplansourceid: '102'}, {id: 303, payamount: 109, conpayitemid: 0}]},"
                + " {id: 360, billstatus: 'B', contract: " + IN + ", originaloftaxamount: 1090, incontpayplanentry: [{id: 361, incomeamount: 981,"
                + "  conincomeitemid: 211, incomeplansourceid: '201'}, {id: 362, incomeamount: 109, conincomeitemid: 0}]}]}");
        ok("pmct_contractrevision", "submit", 300);
        ok("pmct_contractrevision", "audit", 300);
        assertEquals("土建施工合同（修订）", load("pmct_outcontract", 100).getString("billname"));
        // Audit saves the previous version as a revision whose billno is suffixed "_original", and
        // the attachment ends up under that copy's id.
        DynamicObject original = where("pmct_contractrevision", "billno", "FK-1_original")[0];
        assertEquals("合同.pdf", where("bos_attachment", "FInterID", original.getPkValue().toString())[0].getString("name"));
        // The fund plan change keyed by source bill 300 links the new plan row 301 and records 545
        // as the old amount. PAY item 111 held 545 before the revision set it to 436, as the
        // unaudit below confirms.
        DynamicObject change = where("pmct_fundplanchange", "sourcebillid", 300L)[0].getDynamicObjectCollection("changeentity").get(0);
        assertEquals("301", change.getString("newpayplanid"));
        assertAmount("545", change, "oldpayamount");
        assertAmount("436", PAY, 111, "payamount");
        // Row 303 names no item, so audit creates a new PAY item keyed by payplanentryid 303.
        assertEquals(1, where(PAY, "payplanentryid", 303L).length);

        // Unaudit puts back payrate 80 and item 111's 545, and removes the "_original" copy, item
        // 303 and the fund plan change.
        ok("pmct_contractrevision", "unaudit", 300);
        assertAmount("80", "pmct_outcontract", 100, "payrate");
        assertNone("pmct_contractrevision", "billno", "FK-1_original");
        assertAmount("545", PAY, 111, "payamount");
        assertNone(PAY, "payplanentryid", 303L);
        assertNone("pmct_fundplanchange", "sourcebillid", 300L);

        // 360 is already in status B, so it is audited without a submit. Item 211 takes 981, row
        // 362 gets its own 109 item, and unaudit restores 1090 and removes the 362 item.
        ok("pmct_contractrevision", "audit", 360);
        assertAmount("981", COL, 211, "collectamount");
        assertAmount("109", where(COL, "sourcebill", 362L)[0], "collectamount");
        ok("pmct_contractrevision", "unaudit", 360);
        assertAmount("1090", COL, 211, "collectamount");
        assertNone(COL, "sourcebill", 362L);
    }

    @Test
    void unauditOfAThirdVersionPutsTheSecondVersionBack() {
        // The three versions share every field but the version number appended here and the name,
        // date and rate added per record.
        String version = "billstatus: 'C', contract: " + OUT + ", contractno: 'FK-1', outcontpayplanentry: [], versionnumber: ";
        given("{" + CONTRACTS + ", pmct_contractrevision: [{id: 370, " + version + "1, auditdate: '2026-06-01', contractname: '一版', payrate: 80},"
                + " {id: 371, " + version + "2, auditdate: '2026-06-10', contractname: '二版', payrate: 85},"
                + " {id: 372, " + version + "3, auditdate: '2026-06-20', contractname: '三版', payrate: 90}]}");
        // Unaudit of version 3 restores version 2's name and payrate 85, not version 1's 80.
        ok("pmct_contractrevision", "unaudit", 372);
        assertEquals("二版", load("pmct_outcontract", 100).getString("billname"));
        assertAmount("85", "pmct_outcontract", 100, "payrate");
    }

    @Test
    void aChangeAddsToTheContractUpdatesAndInsertsListingsAndUnauditRestoresTheItems() {
        // Row 402 (type '0') adds 1 unit to listing 151, and row 403 (type '1') gives listing 152
        // a new price of 11.99. Rows 404 and 405 add listings 160 and 161, with 161 under 160, and
        // plan row 413 names no item.
        given("{" + CONTRACTS + ", pmct_outcontractrevision: [{id: 400, billstatus: 'A', contract: " + OUT + ", currency: " + CUR + ","
                + "  revisionamount: 100, revisionoftaxamount: 109, latestamountoftax: 1199, kapianentry: [{id: 401, entryentity: ["
                + "  {id: 402, subchangetype: '0', listid: " + listing(151) + ", biangengsl: 1, hsbgje: 10.9, taxrate1: 9},"
                + "  {id: 403, subchangetype: '1', listid: " + listing(152) + ", shouyingxsl: 10, biangenghouhsdj: 11.99, hsbgje: 10.9, taxrate1: 9},"
                + "  {id: 404, subchangetype: '3', newlistingid: 160, oftax: 87.2},"
                + "  {id: 405, subchangetype: '2', newlistingid: 161, superlistingid: 160, oftax: 87.2}]}],"
                + "  changepayplanentry: [{id: 411, payamountoftax: 1090, conplanitemid: 111, payplansourceid: '101'}, {id: 413, payamountoftax: 109}]}],"
                + " pmct_incontractrevision: [{id: 450, billstatus: 'B', contract: " + IN + ", revisionamount: 100, revisionoftaxamount: 109,"
                + "  kapianentry: [], incomeplanentry: [{id: 461, incomeamountoftax: 1199, conplanitemid: 211, incomeplansourceid: 201}]}]}");
        ok("pmct_outcontractrevision", "submit", 400);
        ok("pmct_outcontractrevision", "audit", 400);
        // The contract total takes the bill's latestamountoftax of 1199.
        assertAmount("1199", "pmct_outcontract", 100, "totaloftaxamount");
        assertAmount("11", "pmct_contractlist", 151, "totalqty");
        assertAmount("239.8", "pmct_contractlist", 150, "lstoftaxamount");
        assertEquals(160L, load("pmct_contractlist", 161).getDynamicObject("parent").getPkValue());
        // Plan row 413 becomes a new PAY item of 109, while row 411 raises item 111 to 1090.
        assertAmount("109", where(PAY, "payplanentryid", 413L)[0], "payamount");
        assertAmount("1090", PAY, 111, "payamount");
        // Unaudit puts item 111 back to 545 and removes the item from row 413 and the fund plan
        // change.
        ok("pmct_outcontractrevision", "unaudit", 400);
        assertAmount("545", PAY, 111, "payamount");
        assertNone(PAY, "payplanentryid", 413L);
        assertNone("pmct_fundplanchange", "sourcebillid", 400L);

        // Income change 450 is already in status B. Audit raises item 211 to 1199 and records a
        // plan change whose entry links row 461 and keeps the old 1090.
        ok("pmct_incontractrevision", "audit", 450);
        assertAmount("1199", "pmct_incontract", 200, "totaloftaxamount");
        assertAmount("1199", COL, 211, "collectamount");
        DynamicObject change = where("pmct_incomeplanchange", "sourcebillid", 450L)[0].getDynamicObjectCollection("changeentity").get(0);
        assertEquals("461", change.getString("newsourcebillid"));
        assertAmount("1090", change, "oldcollectamount");
        ok("pmct_incontractrevision", "unaudit", 450);
        assertAmount("1090", COL, 211, "collectamount");
        assertNone("pmct_incomeplanchange", "sourcebillid", 450L);
    }

    @Test
    void aChangeUpdatesTheListingsThatTheContractsSubmitWrote() {
        // Leaf rows 133 and 134 both sit under 132, each with 10 units at 10.9, which makes 109.
        String row = ", isleaf: true, pid: 132, qty: 10, taxprice: 10.9, oftax: 109}";
        // replace swaps the text "{id: 100," in CONTRACTS for draft contract 130 with this listing
        // tree, keeping the rest of that record's fields; without that text no contract 130 would
        // be seeded.
        given("{" + CONTRACTS.replace("{id: 100,", "{id: 130, billstatus: 'A', contractstatus: {entity: 'pmct_contractstatus', id: 1},"
                + " listmodelentry: [{id: 131, sublistentry: [{id: 132, oftax: 218}, {id: 133" + row + ", {id: 134" + row + "]}],")
                + ", pmct_outcontractrevision: [{id: 430, billstatus: 'A', contract: {entity: 'pmct_outcontract', id: 130}, currency: " + CUR + ","
                + "  revisionoftaxamount: 21.8, kapianentry: [{id: 431, entryentity: [{id: 432, subchangetype: '0', listid: " + listing(133) + ","
                + "  biangengsl: 1, hsbgje: 10.9}, {id: 433, subchangetype: '1', listid: " + listing(134) + ", shouyingxsl: 10,"
                + "  biangenghouhsdj: 11.99, hsbgje: 10.9}]}]}]}");
        // The contract's own submit and audit run first, so its listings exist before change 430
        // updates them.
        ok("pmct_outcontract", "submit", 130);
        ok("pmct_outcontract", "audit", 130);
        ok("pmct_outcontractrevision", "submit", 430);
        ok("pmct_outcontractrevision", "audit", 430);
        // Listing 133 goes to 10 + 1 = 11 units, 134 takes the new price 11.99, and parent 132
        // gathers both rows' 10.9 as 21.8.
        assertAmount("11", "pmct_contractlist", 133, "totalqty");
        assertAmount("11.99", "pmct_contractlist", 134, "curtaxprice");
        assertAmount("21.8", "pmct_contractlist", 132, "chgoftaxamount");
    }

    @Test
    void anAgreementAddsItsAmountsAndListingsAndUnauditRestoresTheItems() {
        // Agreement 600 has one row adding 1 unit and 10.9 to listing 151. Its plan rows set item
        // 111 to 654 and item 112 to 545.
        given("{" + CONTRACTS + ", pmct_outaddagreement: [{id: 600, billstatus: 'A', contract: " + OUT + ", addamount: 100, addamountoftax: 109,"
                + "  latestamountoftax: 1199, cardentry: [{id: 601, entryentity: [{id: 602, subaddtype: '0', listid: " + listing(151) + ", changeqty: 1,"
                + "  changeamountoftax: 10.9, subtaxrate: 9}]}], payplanentry: [{id: 611, payamountoftax: 654, conplanitemid: 111,"
                + "  payplansourceid: '101'}, {id: 612, payamountoftax: 545, conplanitemid: 112, payplansourceid: '102'}]}],"
                + " pmct_inaddagreement: [{id: 650, billstatus: 'A', contract: " + IN + ", currency: " + CUR + ", addamount: 100, addamountoftax: 109,"
                + "  cardentry: [{id: 651, entryentity: [{id: 652, subaddtype: '2', newlistingid: 260, parentlisting: " + listing(250) + ", oftax: 109}]}],"
                + "  incomeplanentry: [{id: 661, incomeamountoftax: 1090, conplanitemid: 211, incomeplansourceid: 201}, {id: 662, incomeamountoftax: 109}]}]}");
        ok("pmct_outaddagreement", "submit", 600);
        ok("pmct_outaddagreement", "audit", 600);
        assertAmount("1199", "pmct_outcontract", 100, "totaloftaxamount");
        // 228.9 is 10.9 below the change test's 239.8 for the same listing 150, which matches one
        // 10.9 row here against two there.
        assertAmount("228.9", "pmct_contractlist", 150, "lstoftaxamount");
        assertAmount("654", PAY, 111, "payamount");
        // Unaudit puts item 111 back to 545 and removes the fund plan change.
        ok("pmct_outaddagreement", "unaudit", 600);
        assertAmount("545", PAY, 111, "payamount");
        assertNone("pmct_fundplanchange", "sourcebillid", 600L);

        ok("pmct_inaddagreement", "submit", 650);
        // Agreement 650 adds 109 to the contract's additions and creates listing 260 under 250.
        // Plan row 662 names no item, so it becomes a collection item of 109 keyed by 662.
        ok("pmct_inaddagreement", "audit", 650);
        assertAmount("109", "pmct_incontract", 200, "totaladditionoftaxamt");
        assertEquals(250L, load("pmct_contractlist", 260).getDynamicObject("parent").getPkValue());
        assertAmount("1199", "pmct_contractlist", 250, "lstoftaxamount");
        assertAmount("109", where(COL, "sourcebill", 662L)[0], "collectamount");
        ok("pmct_inaddagreement", "unaudit", 650);
        assertNone(COL, "sourcebill", 662L);
    }

    @Test
    void aClaimToSettleAddsToTheContractAndOneWithoutSettlementGetsAnAutogeneratedItemUntilUnaudited() {
        // Claim 700 needs settlement and has a 3-unit, 32.7 row on listing 152. Claim 720 has no
        // settlement flag and no plan rows, and in-claim 770 carries only a header amount.
        given("{" + CONTRACTS + ", pmct_outclaimbill: [{id: 700, billstatus: 'A', contract: " + OUT + ", paydirection: 'out', isneedsettle: true,"
                + "  claimamount: 30, claimoftaxamount: 32.7, kapianentry: [{id: 701, entryentity: [{id: 702, subclaimtype: '0', listid: " + listing(152) + ","
                + "  changecount: 3, thisafteroftaxamount: 32.7, subtaxrate: 9}]}], claimpayplanentry: [{id: 711, payamountoftax: 32.7}]},"
                + " {id: 720, billno: 'SP-2', billstatus: 'A', contract: " + OUT + ", paydirection: 'out', claimoftaxamount: 21.8}],"
                + " pmct_inclaimbill: [{id: 770, billstatus: 'A', contract: " + IN + ", paydirection: 'in', claimoftaxamount: 43.6}]}");
        ok("pmct_outclaimbill", "submit", 700);
        ok("pmct_outclaimbill", "audit", 700);
        // The claim's 32.7 goes to the contract's totalclaimoftaxamount, and listing 150 rises to
        // 250.7.
        assertAmount("32.7", "pmct_outcontract", 100, "totalclaimoftaxamount");
        assertAmount("250.7", "pmct_contractlist", 150, "lstoftaxamount");
        ok("pmct_outclaimbill", "unaudit", 700);
        // Unaudit removes the payment item built from plan row 711.
        assertNone(PAY, "payplanentryid", 711L);

        ok("pmct_outclaimbill", "submit", 720);
        ok("pmct_outclaimbill", "audit", 720);
        DynamicObject item = where(PAY, "payplanentryid", 720L)[0];
        assertTrue(item.getBoolean("autogenerated"));
        assertAmount("21.8", item, "payamount");
        assertAmount("1122.7", "pmct_outcontract", 100, "totaloftaxamount");
        ok("pmct_outclaimbill", "unaudit", 720);
        assertNone(PAY, "payplanentryid", 720L);

        ok("pmct_inclaimbill", "submit", 770);
        ok("pmct_inclaimbill", "audit", 770);
        // The income claim's collection item is likewise keyed by the bill id 770 and removed
        // again on unaudit.
        assertAmount("43.6", where(COL, "sourcebill", 770L)[0], "collectamount");
        ok("pmct_inclaimbill", "unaudit", 770);
        assertNone(COL, "sourcebill", 770L);
    }
}
