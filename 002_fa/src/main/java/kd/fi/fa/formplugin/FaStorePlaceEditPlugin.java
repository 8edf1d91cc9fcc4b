/*
 * Keeps the form's fulladdress field in step with its detail-address and administrative-division
 * fields: when either changes, the full address is rebuilt from the division lookup followed by
 * the detail text and written back to the model. The import hooks only pass through to the base
 * class.
 */
package kd.fi.fa.formplugin;

import java.util.Map;
import java.util.stream.Stream;

import kd.bos.entity.datamodel.ORMUtil;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;

public class FaStorePlaceEditPlugin extends AbstractFormPlugin {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String propertyName = e.getProperty().getName();
        // The detail-address key must match exactly, while the division key is compared ignoring
        // case.
        if ("detailaddress".equals(propertyName) || "strativedivision".equalsIgnoreCase(propertyName)) {
            setFullAddress();
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
    }

    private void setFullAddress(){
        StringBuilder fullAddress = new StringBuilder();
        Object detailaddress = getModel().getValue("detailaddress");
        Object strativedivision = getModel().getValue("strativedivision");
        // Only an empty-string division skips the lookup.
        if (!"".equals(strativedivision)) {
            Map<String,Object> strativedivisionMap = ORMUtil.getAdminDivisionInfo(String.valueOf(strativedivision));
            // The lookup returns a map holding the country name and an array of division names.
            if (!CollectionUtils.isEmpty(strativedivisionMap)) {
                fullAddress.append(strativedivisionMap.get("countryName"));
                // The parts are joined with no separators: country, then each division name in
                // array order, then the detail text, e.g. country, province and city names
                // followed by the street.
                Stream.of((String[])strativedivisionMap.get("adminvisionAry")).forEach(v->{
                    fullAddress.append(v);
                });
            }
        }
        if (detailaddress != null) {
            fullAddress.append(detailaddress.toString());
        }
        // With no division and no detail address, fulladdress is set to an empty string.
        getModel().setValue("fulladdress",fullAddress.toString());
    }
}
