/*
 * Tests FaBizUtils book checks for org 100 and the business-date default that setDate puts on a
 * change-bill form. A second, non-main book is moved away from the main book's period, closed, and
 * the main book's closed period is set, with the message checked at each step. The form part shows
 * that the title panel stays disabled until an org is chosen, and that the date is then limited to
 * the main book's current period.
 */
package kd.fi.fa.business.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.DateEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.fi.fa.test.FaSeed001;

/** Asset-book checks of an org and the bill-form business date default. */
public class BookQueriesTest extends FaSeed001 {

    @Test
    void bookPeriodChecksAndBusinessDateClampedToMainBookPeriod() {
        DynamicObject main = depreBook();
        // The second book shares the main book's org and current period 202403, so the first check
        // finds nothing to report.
        DynamicObject second = obj("fa_assetbook", "org", main.get("org"), "depreuse", obj("fa_depreuse", "taxdepre", false),
                "ismainbook", false, "status", "C", "curperiod", load("bd_period", 202403L));
        assertNull(FaBizUtils.checkOrgBookCurPeriodEqual(100L, true));
        second.set("curperiod", load("bd_period", 202404L));
        ORM.create().save(new DynamicObject[] {second});
        // The overload without the flag reports books of one org that are in different current
        // periods, here 202403 and 202404.
        assertEquals("当前核算组织多账簿当前期间不一致。", FaBizUtils.checkOrgBookCurPeriodEqual(100L));
        // With the second book set to status "D" and the main book's closed period set to its
        // current period 202403, the flagged check returns the closed-period message instead.
        second.set("status", "D");
        main.set("mxcloseperiod", load("bd_period", 202403L));
        ORM.create().save(new DynamicObject[] {second, main});
        assertEquals("账簿当前期间已关账，不允许新增已关账期间的业务。", FaBizUtils.checkOrgBookCurPeriodEqual(100L, true));
        // The main book of org 100 is the seeded book with id 11.
        assertEquals(11L, FaBizUtils.loadMainBookByOrgId(100L).getLong("id"));

        FormView view = FormView.open("fa_change_dept");
        DateEdit edit = new DateEdit("changedate");
        // With no org on the model, setDate disables the title panel.
        FaBizUtils.setDate(view, "changedate", edit, false, true);
        assertEquals(Boolean.FALSE, view.enabled.get("titlepanelflex"));
        view.getModel().setValue("org", load("bos_org", 100L));
        FaBizUtils.setDate(view, "changedate", edit, false, true);
        assertEquals(Boolean.TRUE, view.enabled.get("titlepanelflex"));
        // Once org 100 is set, the earliest date allowed is the start of 202403, and the value
        // becomes that period's end date with its time removed.
        assertEquals(load("bd_period", 202403L).getDate("begindate"), edit.getMinDate());
        assertEquals(kd.fi.fa.common.util.DateUtil.stripTime(load("bd_period", 202403L).getDate("enddate")),
                view.getModel().getValue("changedate"));
    }
}
