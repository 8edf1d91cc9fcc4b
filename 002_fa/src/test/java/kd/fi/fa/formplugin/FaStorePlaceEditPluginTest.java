/*
 * Builds a city under a province under a country, then sets the store place's division and detail
 * address and checks the full address after each change.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.fi.fa.test.FaSeed002;

/** Row 51: the store place form rebuilds its full address from division and detail address. */
class FaStorePlaceEditPluginTest extends FaSeed002 {
    @Test
    void fullAddressFollowsDivisionAndDetail() {
        DynamicObject prov = obj("bd_admindivision", "name", "Guangdong", "country", obj("bd_country", "name", "China"));
        DynamicObject city = obj("bd_admindivision", "name", "Shenzhen", "parent", prov);
        FormView view = FormView.open("fa_storeplace");
        // An empty division leaves the full address as the detail address alone.
        view.getModel().setValue("strativedivision", "");
        view.getModel().setValue("detailaddress", "No. 1 Road");
        assertEquals("No. 1 Road", view.getModel().getValue("fulladdress"));
        // The division is set as the pk string; country, province, city and detail are
        // concatenated without separators: China + Guangdong + Shenzhen + No. 1 Road.
        view.getModel().setValue("strativedivision", String.valueOf(city.getPkValue()));
        assertEquals("ChinaGuangdongShenzhenNo. 1 Road", view.getModel().getValue("fulladdress"));
    }
}
