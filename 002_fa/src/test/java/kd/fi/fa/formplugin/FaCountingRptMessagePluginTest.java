/*
 * Tests the dialog that sets how a counting report message is sent. OK first requires content and
 * then a send mode. Once both are given, it returns the content, closes the dialog and stores the
 * title, a message flag and the channel list in the fa app cache.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.entity.cache.AppCache;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.form.FormView;
import kd.fi.fa.test.FaSeed002;

/** Row 52: choosing how a counting report message is sent. */
class FaCountingRptMessagePluginTest extends FaSeed002 {
    @Test
    void okStoresSendModeAndReturnsContent() {
        obj("msg_channel", "number", "email", "name", "Email", "enable", true);
        obj("msg_channel", "number", "sysnotice", "name", "Notice", "enable", true);
        FormView view = FormView.open("fa_countingrpt_message");
        ComboEdit channels = view.getControl("channels");
        // Two enabled channels are seeded, yet the combo offers a single item.
        assertEquals(1, channels.getComboItems().size());

        view.click("btnok");
        assertEquals("请填写消息内容。", view.notifications.get(0));
        view.getModel().setValue("content", "count done");
        // With content filled and otherflag false, a send mode is still required.
        view.getModel().setValue("otherflag", false);
        view.click("btnok");
        assertEquals("请选择消息发送方式。", view.notifications.get(1));

        view.getModel().setValue("notifytitle", "T");
        view.getModel().setValue("channels", ",email,sms,");
        // Choosing channels switches otherflag to true.
        assertEquals(true, view.getModel().getValue("otherflag"));
        view.click("btnok");
        assertEquals("count done", view.returnData);
        assertTrue(view.closed);
        assertEquals("T", AppCache.get("fa").get("countingreport_message_title", String.class));
        assertEquals(false, AppCache.get("fa").get("isMessage", Boolean.class));
        // The channel list is stored as a JSON array: ",email,sms," becomes ["email","sms"],
        // keeping sms though it was not seeded.
        assertEquals("[\"email\",\"sms\"]", AppCache.get("fa").get("channels", String.class));
    }
}
