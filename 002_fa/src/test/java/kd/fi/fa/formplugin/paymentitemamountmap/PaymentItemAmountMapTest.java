/*
 * Walks the payment item amount map through its field picker. Clicking the text field opens a
 * picker whose "type" parameter names that field. Pressing OK with no focused tree node is refused
 * with a message. Pressing OK on a focused leaf closes the picker and writes both the field key
 * and its display text back into the map. A saved map then shows the same display text in its
 * list.
 */
package kd.fi.fa.formplugin.paymentitemamountmap;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.fi.fa.test.FaSeed002;

/** Rows 66-67: mapping a lease payment amount field through the field picker, and the map list. */
class PaymentItemAmountMapTest extends FaSeed002 {
    @Test
    void pickAmountFieldAndListShowsDescriptions() {
        FormView map = FormView.open("fa_payitem_amountmap");
        map.click("amount_field_text");
        FormShowParameter p = map.shownForms.get(0);
        // The picker learns which map field to fill from this parameter, so the key clicked and
        // the key returned must match.
        assertEquals("amount_field_text", p.getCustomParam("type"));

        FormView picker = FormView.open(p, map);
        TreeView tree = picker.getControl("treeviewap");
        TreeNode root = tree.getNodes().get(0);
        // The root's children are compared as one string, so both the order and the ids of the
        // picker's tree matter.
        assertEquals("[amount, taxamount, taxInclusiveAmountSubTaxAmount]", root.getChildren().stream().map(TreeNode::getId).toList().toString());
        TreeNode leaf = root.getChildren().stream().filter(n -> n.getId().equals("taxInclusiveAmountSubTaxAmount")).findFirst().get();
        picker.click("btnok");
        // With no focus node set, OK only posts a message and leaves the picker open.
        assertEquals("请选择一个金额字段。", picker.messages.get(0));
        // The node map mirrors the client's focus payload (id, parent id, text, isParent); it is
        // copied into a HashMap so the receiver gets a mutable map.
        Map<String, Object> node = new HashMap<>(Map.of("id", leaf.getId(), "parentid", root.getId(), "text", leaf.getText(), "isParent", false));
        tree.getTreeState().setFocusNode(leaf.getId(), node);
        picker.click("btnok");
        assertTrue(picker.closed);
        assertEquals("taxInclusiveAmountSubTaxAmount", map.getModel().getValue("amount_field"));
        // The key and its text are written as two separate model values, and both must follow from
        // the single pick.
        assertEquals("含税金额-税额", map.getModel().getValue("amount_field_text"));

        obj("fa_payitem_amountmap", "amount_field", "taxInclusiveAmountSubTaxAmount", "fincard_amount_field", "originalval");
        ListShowParameter lp = new ListShowParameter();
        lp.setFormId("fa_payitem_amountmap_list");
        lp.setBillFormId("fa_payitem_amountmap");
        DynamicObject row = ((ListView) FormView.open(lp)).queryListData().get(0);
        assertEquals("含税金额-税额", row.getString("amount_field_text"));
        // The fincard field's key and its list text are the same string here, "originalval".
        assertEquals("originalval", row.getString("fincard_amount_field_text"));
    }
}
