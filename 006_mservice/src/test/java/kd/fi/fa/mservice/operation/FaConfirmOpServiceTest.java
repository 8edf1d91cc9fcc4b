/*
 * Tests the faconfirm operation on fa_dispatch_in. dispatch sets an app parameter for the in-org
 * and stores a DISPATCHING real card of org 100 with a fin card of original value 100 and net 90.
 * It then wraps that card in a dispatch bill with the given status and in-org. Confirming a bill
 * in status C moves it to D and removes its bill-tracker row. It also creates a READY real card
 * and a fin card in the in-org's book, and a clear bill for the out side carrying net 90. A draft
 * bill whose in-org is closed and on another period gets three refusals at once and stays A.
 */
package kd.fi.fa.mservice.operation;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.fa.test.FaSeed006;
import org.junit.jupiter.api.Test;

/** Confirm an asset dispatch bill. */
class FaConfirmOpServiceTest extends FaSeed006 {
    private DynamicObject dispatch(String status, long inOrg) {
        SystemParamServiceHelper.setAppParameter("83bfebc800001aac", inOrg, "originvalue", "B");
        DynamicObject real = save("fa_card_real", "org", load("bos_org", 100L), "number", "R1", "assetamount", BigDecimal.ONE, "bizstatus", "DISPATCHING");
        save("fa_card_fin", "realcard", real, "depreuse", load("fa_depreuse", 7L), "endperiod", 99999999999L, "originaldata", false,
                "originalval", new BigDecimal("100"), "netamount", new BigDecimal("90"));
        DynamicObject bill = make("fa_dispatch_in", "billstatus", status, "billno", "DB1", "org", load("bos_org", 100L), "inorg", load("bos_org", inOrg));
        row(bill, "dispatchentry", "realcard", real);
        return store(bill);
    }

    private OperationResult confirm(DynamicObject bill) {
        return OperationServiceHelper.executeOperate("faconfirm", "fa_dispatch_in", new Object[] {bill.getPkValue()}, null);
    }

    @Test
    void confirmMovesTheCardToTheInOrgAndClearsItOut() {
        DynamicObject du = save("fa_depreuse", "id", 7L);
        DynamicObject p = period(202401L);
        book(100L, du, p);
        DynamicObject inBook = book(200L, du, p);
        DynamicObject bill = dispatch("C", 200L);
        save("botp_billtracker", "sbillid", bill.getPkValue());
        OperationResult r = confirm(bill);
        assertTrue(r.isSuccess(), messages(r));
        // The bill is reloaded under fa_dispatch by the same primary key, and it shows status D.
        assertEquals("D", load("fa_dispatch", bill.getPkValue()).getString("billstatus"));
        assertEquals(0, ORM.create().query("botp_billtracker", null).size());
        DynamicObjectCollection in = ORM.create().query("fa_card_real", "id,sourceflag,srcbillentityname,bizstatus", new QFilter[] {new QFilter("org", "=", 200L)});
        // The new card records its origin: source flag DISPATCH and source entity fa_dispatch_in.
        assertEquals("DISPATCH,fa_dispatch_in,READY", in.get(0).getString("sourceflag") + "," + in.get(0).getString("srcbillentityname") + "," + in.get(0).getString("bizstatus"));
        DynamicObject inFin = ORM.create().query("fa_card_fin", "assetbook,originalval,realcardmasterid", new QFilter[] {new QFilter("assetbook", "=", inBook.getPkValue())}).get(0);
        assertEquals(0, inFin.getBigDecimal("originalval").compareTo(new BigDecimal("100")));
        // The in-org fin card keeps the original value 100 and points to the new real card through
        // realcardmasterid.
        assertEquals(in.get(0).getLong("id"), inFin.getLong("realcardmasterid"));
        DynamicObject clear = ORM.create().query("fa_clearbill", "billstatus,clearsource,detail_entry.netamount", null).get(0);
        // The out side is cleared by a clear bill in status C with source DISPATCH and the card's
        // net amount 90.
        assertEquals("C/DISPATCH/90", clear.getString("billstatus") + "/" + clear.getString("clearsource") + "/" + clear.getBigDecimal("detail_entry.netamount").intValue());
    }

    @Test
    void confirmRejectsClosedInOrgUnconfirmableStatusAndPeriodMismatch() {
        DynamicObject du = save("fa_depreuse", "id", 7L);
        DynamicObject p1 = period(202401L);
        DynamicObject p2 = period(202402L);
        book(100L, du, p1);
        // In-org 300 is on 202402 with that period closed, while org 100 is on 202401.
        book(300L, du, p2, "mxcloseperiod", p2);
        DynamicObject bill = dispatch("A", 300L);
        OperationResult r = confirm(bill);
        assertFalse(r.isSuccess());
        // All three errors arrive together, joined by |: the closed in-org period, a message for
        // the bill's status, and the differing current periods.
        assertEquals("调入组织当前期间已关账，不能做调拨确认，请反关账后操作。|已确认。|调出方和调入方的当前期间需要一致。", messages(r));
        assertEquals("A", load("fa_dispatch", bill.getPkValue()).getString("billstatus"));
    }
}
