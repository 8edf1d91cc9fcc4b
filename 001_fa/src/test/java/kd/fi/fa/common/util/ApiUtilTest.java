/*
 * Tests ApiUtil's cross-tenant list call, which pages through a list API and adds every row to the
 * caller's list. Three categories are fetched two per page, so two pages are needed. The call
 * returns null on success and a message when the tenant is empty.
 */
package kd.fi.fa.common.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.fi.fa.test.FaSeed001;

/** The cross-tenant list API: every page gathered. */
public class ApiUtilTest extends FaSeed001 {

    @Test
    void gathersEveryPage() {
        for (String number : new String[] {"01", "02", "03"}) {
            obj("fa_assetcategory", "number", number, "name", "Cat " + number);
        }
        Map<String, Object> query = new HashMap<>();
        query.put("pageNo", 1);
        // A page size of 2 for three rows means a second page holding one row.
        query.put("pageSize", 2);
        List<Map<String, Object>> rows = new ArrayList<>();
        // Rows from every page are added to the list passed in, and null marks success.
        assertNull(ApiUtil.getList4ApiAsCrossGet("t2", "acct1", "/v2/fa/fa_assetcategory", query, rows));
        assertEquals(3, rows.size());
        assertEquals("Cat 03", rows.get(2).get("name"));
        // The caller's query map is changed in place and is left at the last page fetched, 2.
        assertEquals(2, query.get("pageNo"));
        // An empty tenant is refused with a message that includes the path.
        assertEquals("tenant and account are required: /v2/fa/fa_assetcategory",
                ApiUtil.getList4ApiAsCrossGet("", "acct1", "/v2/fa/fa_assetcategory", query, rows));
    }
}
