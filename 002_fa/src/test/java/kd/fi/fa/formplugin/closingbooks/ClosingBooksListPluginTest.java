/*
 * Runs the closing list over two books of one org and use: Book1, still open, and a book already
 * closed to p1 with a close record made by Ann. The list fills each row's close status, result
 * link and operator name from that record. Closing first requires a selection, then asks for
 * confirmation, and then runs the close operation; the result link opens the record form.
 */
package kd.fi.fa.formplugin.closingbooks;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.fi.fa.test.FaSeed002;

/** Row 57: close / reopen asset books from the closing list, with close status columns. */
class ClosingBooksListPluginTest extends FaSeed002 {
    @Test
    void closeBooksAsksThenRunsCloseOperation() {
        DynamicObject p1 = obj("bd_period", "id", 20240001L, "name", "2024-01");
        DynamicObject org = obj("bos_org", "name", "Org1");
        DynamicObject use = obj("fa_depreuse", "name", "Main");
        DynamicObject book = obj("fa_assetbook", "org", org, "depreuse", use, "curperiod", p1, "status", "B", "name", "Book1");
        DynamicObject closed = obj("fa_assetbook", "org", org, "depreuse", use, "curperiod", p1, "mxcloseperiod", p1, "status", "C");
        DynamicObject user = obj("bos_user", "name", "Ann");
        obj("fa_closeopenbookrecord", "assetbook", closed, "closedperiod", p1, "optstatus", "1", "creator", user,
                "createtime", date("2024-01-31"));

        ListShowParameter p = new ListShowParameter();
        p.setFormId("fa_closeopenbooks_list");
        p.setBillFormId("fa_closeopenbooks");
        ListView list = (ListView) FormView.open(p);
        List<DynamicObject> rows = list.queryListData();
        // Rows are looked up by pk because the test does not rely on list order.
        DynamicObject closedRow = rows.stream().filter(r -> r.getPkValue().equals(closed.getPkValue())).findFirst().get();
        assertEquals("1", closedRow.getString("curclosestatus"));
        assertEquals("S", closedRow.getString("linktoresult"));
        assertEquals("Ann", closedRow.getString("optname"));

        // With nothing selected, faclosebook only posts a notice; with Book1 selected it returns
        // null and waits on a message naming the org, the use and the period to be closed.
        list.invokeOperation("faclosebook");
        assertEquals("请至少选择一条数据。", list.notifications.get(0));
        list.selectRows(book.getPkValue());
        assertNull(list.invokeOperation("faclosebook"));
        assertTrue(list.messages.get(0).contains("核算组织“Org1 ”，折旧用途“Main” ，将关闭2024-01。"), list.messages.get(0));
        // Answering yes runs the close, whose validation reports that Book1 is not enabled.
        list.confirm(MessageBoxResult.Yes);
        assertTrue(list.operationResults.get(0).getAllErrorOrValidateInfo().get(0).getMessage().contains("未启用"));

        list.selectRows(closed.getPkValue());
        // The result link on the closed book's row opens its close record.
        list.billListHyperLinkClick("linktoresult", 0);
        assertEquals("fa_closeopenbookrecord", list.shownForms.get(0).getFormId());
    }
}
