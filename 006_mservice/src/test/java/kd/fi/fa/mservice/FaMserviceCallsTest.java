/*
 * Exercises three entry points: the month-close check callback called with JSON through the
 * dispatcher, the ISC handler that imports a depreciation system from a map, and the
 * service-factory lookup of the split-parameter check. The callback returns a JSON string whose
 * results are keyed by each check-item class name. An empty request yields null, and malformed
 * JSON yields a KDBizException with a fixed prefix. The ISC test runs the same map first as INSERT
 * and then as UPDATE, expecting the update to overwrite record 55 rather than add a second one.
 */
package kd.fi.fa.mservice;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.fa.mservice.api.BillParamBizCheckService;
import kd.fi.fa.mservice.isc.handler.FaDepereSystemHandler;
import kd.fi.fa.servicehelper.ServiceFactory;
import kd.fi.fa.test.FaSeed006;
import kd.isc.iscb.util.connector.Response;
import org.junit.jupiter.api.Test;

/** Close-period check callback, ISC import of a depreciation system, split parameter guard. */
class FaMserviceCallsTest extends FaSeed006 {
    private static Object check(String json) {
        return DispatchServiceHelper.invokeBizService("fi", "fa", "CheckItemExecuteCallBackService", "executeCheckItems", json);
    }

    @Test
    void closingCentreRunsTheCheckItems() {
        // The seeded lease init starts at 202402, and the check for period 202401 is expected to
        // pass with one message.
        save("fa_lease_init", "org", 100L, "startperiod", 202402L);
        String cls = "kd.fi.fa.opplugin.MonthClose.LeaseContractPushCardCheck";
        JSONObject out = JSON.parseObject((String) check("{\"orgId\":100,\"periodId\":202401,\"checkItemClasses\":[\"" + cls + "\"]}"));
        JSONObject item = out.getJSONObject("results").getJSONObject(cls);
        assertTrue(item.getBoolean("isSuccess"));
        assertEquals("[\"合同全部下推完成。\"]", item.getJSONArray("messages").toJSONString());
        assertNull(check(""));
        KDBizException e = assertThrows(KDBizException.class, () -> check("{not json"));
        assertTrue(e.getMessage().startsWith("结账检查项执行微服务异常："), e.getMessage());
    }

    @Test
    void iscImportSavesThenUpdateReplacesTheDepreSystem() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", 55L);
        data.put("number", "DS1");
        data.put("#OPERATION", "INSERT");
        data.put("$action", "add");
        List<Map<String, Object>> rows = new ArrayList<>();
        // Entry rows are given as a list of maps under the entry's name.
        rows.add(Map.of("depremethod", "A"));
        data.put("assetpolicy_entry", rows);
        // The handler returns the saved record's id as text, here "55".
        Response r = new FaDepereSystemHandler().exec(null, data, null, "u");
        assertEquals("55", r.getId());
        DynamicObject saved = load("fa_depresystem", 55L);
        assertEquals("DS1", saved.getString("number"));
        assertEquals("A", saved.getDynamicObjectCollection("assetpolicy_entry").get(0).getString("depremethod"));
        // The control keys #OPERATION and $action steer the import and must not end up stored on
        // the record.
        assertFalse(saved.containsProperty("#OPERATION") || saved.containsProperty("$action"));
        data.put("#OPERATION", "UPDATE");
        data.put("number", "DS2");
        new FaDepereSystemHandler().exec(null, data, null, "u");
        // After the update only one fa_depresystem row exists, and it carries the new number DS2.
        assertEquals(1, ORM.create().query("fa_depresystem", "number", null).size());
        assertEquals("DS2", load("fa_depresystem", 55L).getString("number"));
    }

    @Test
    void splitParameterCannotBeChangedByHand() {
        BillParamBizCheckService s = (BillParamBizCheckService) ServiceFactory.getService("FaCurperiodSplitBizParamCheckService");
        // An empty param already draws the refusal message.
        KDBizException e = assertThrows(KDBizException.class, () -> s.check(new BillParamBizCheckParam()));
        assertEquals("不支持手动操作“新增当期支持做拆分”业务参数。", e.getMessage());
        // Repeated lookups by the same name return the same instance.
        assertSame(s, ServiceFactory.getService("FaCurperiodSplitBizParamCheckService"));
    }
}
