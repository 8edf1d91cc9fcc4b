/*
 * Fills the two description columns of the payment amount mapping list from
 * field-key-to-description maps. The maps are built once, when the list asks for its data
 * provider, and handed to a provider subclass. That subclass looks up each row's stored keys and
 * writes the descriptions into the text columns of every page it returns.
 */
package kd.fi.fa.formplugin.paymentitemamountmap;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.fi.fa.utils.MetaDataFieldDescUtils;

public class PaymentItemAmountMapListPlugin extends AbstractListPlugin {

    /**
     * The two maps are held for the provider's lifetime, so descriptions reflect the metadata read
     * when the list created its provider.
     */
    public static class PaymentItemAmountMapListDataProvider extends ListDataProvider {
        // 资产卡片-财务信息 字段Key -> 描述的映射
        Map<String, String> finCardFieldKey2DescMap;
        // 租赁合同 字段Key -> 描述的映射
        Map<String, String> leaseContractFieldKey2DescMap;

        PaymentItemAmountMapListDataProvider(Map<String, String> finCardFieldKey2DescMap, Map<String, String> leaseContractFieldKey2DescMap) {
            this.finCardFieldKey2DescMap = finCardFieldKey2DescMap;
            this.leaseContractFieldKey2DescMap = leaseContractFieldKey2DescMap;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Only the rows of the requested page, from start for up to limit rows, get
            // descriptions; keys missing from a map give null text.
            DynamicObjectCollection rows = super.getData(start, limit);
            // 遍历赋值描述
            for (DynamicObject row : rows) {
                // 资产卡片-财务信息 字段Key
                String finCardFiledKey = row.getString("fincard_amount_field");
                // 资产卡片-财务信息 字段描述
                String finCardFiledDesc = finCardFieldKey2DescMap.get(finCardFiledKey);
                // 参数FINCARD_AMOUNT_FIELD_TEXT填充描述
                row.set("fincard_amount_field_text", finCardFiledDesc);
                // 租赁合同 字段Key
                String leaseContractFieldKey = row.getString("amount_field");
                // 租赁合同 字段描述
                String leaseContractFieldDesc = leaseContractFieldKey2DescMap.get(leaseContractFieldKey);
                // 参数AMOUNT_FIELD_TEXT填充描述
                row.set("amount_field_text", leaseContractFieldDesc);
            }
            return rows;
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // 资产卡片-财务信息 字段Key -> 描述的映射
        Map<String, String> finCardFieldKey2DescMap = MetaDataFieldDescUtils.getFinCardFieldKey2DescMap();
        // 租赁合同 字段Key -> 描述的映射
        Map<String, String> leaseContractFieldKey2DescMap = MetaDataFieldDescUtils.getLeaseContractFieldKey2DescMap();
        // Setting the provider here makes every later page load go through getData above.
        args.setListDataProvider(new PaymentItemAmountMapListDataProvider(finCardFieldKey2DescMap, leaseContractFieldKey2DescMap));
    }

}
