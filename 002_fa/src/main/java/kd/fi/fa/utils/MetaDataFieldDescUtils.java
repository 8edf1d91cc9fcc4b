/*
 * Builds maps from field key to display name out of cached entity metadata: one for the
 * payment-rule entry of the lease contract and one for the financial card. Each property's
 * localized display name is used, and the property name stands in when no display name is set.
 */
package kd.fi.fa.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetaDataFieldDescUtils {
    public static Map<String, String> getLeaseContractFieldKey2DescMap() {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("fa_lease_contract");
        // Only properties of the payruleentryentity entry are read, not the contract header.
        DataEntityPropertyCollection properties = entityType.getAllEntities().get("payruleentryentity").getProperties();
        Map<String, String> leaseContractFieldKey2DescMap = new HashMap<>(properties.size());

        for (IDataEntityProperty property : properties) {
            String key = property.getName();
            LocaleString displayName = property.getDisplayName();
            String value;
            // A property without a display name is labelled by its own name, so every key has a
            // non-null value.
            if (Objects.nonNull(displayName)) {
                value = displayName.getLocaleValue();
            } else {
                value = property.getName();
            }

            leaseContractFieldKey2DescMap.put(key, value);
        }

        // Adds a computed entry that has no matching property, giving a label for tax-inclusive
        // amount minus tax amount.
        leaseContractFieldKey2DescMap.put("taxInclusiveAmountSubTaxAmount",
                ResManager.loadKDString("含税金额-税额", "PaymentItemAmountFieldEdit_1",
                        "fi-fa-formplugin", new Object[0]));

        return leaseContractFieldKey2DescMap;
    }

    public static Map<String, String> getFinCardFieldKey2DescMap() {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("fa_card_fin");
        // Reads the top-level properties of fa_card_fin, relying on the entity returning a
        // DynamicPropertyCollection for the cast.
        DynamicPropertyCollection dcps = (DynamicPropertyCollection) entityType.getProperties();
        Map<String, String> finCardFieldKey2DescMap = new HashMap<>(dcps.size());


        for (IDataEntityProperty dcp : dcps) {
            String key = dcp.getName();
            LocaleString displayName = dcp.getDisplayName();
            String value;
            if (Objects.nonNull(displayName)) {
                value = displayName.getLocaleValue();
            } else {
                value = dcp.getName();
            }

            finCardFieldKey2DescMap.put(key, value);
        }

        return finCardFieldKey2DescMap;
    }

}
