/*
 * Validates data asset cards on submit with two checks per card. The registration number
 * ("billno") must not belong to a different stored fa_dataasset_card, and the card's organization
 * must yield at least one leaf from FaPermissionUtils.getLeafOrgs with type "09". The numbers of
 * the whole batch are gathered first, so a single query covers every card. The resulting
 * number-to-id map is then consulted card by card, and one card can collect both error messages.
 */
package kd.fi.fa.opplugin.dataasset;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.common.util.Fa;

public class DataAssetSubmitOp extends AbstractOperationServicePlugIn {

    @Override public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                // The set merges numbers that repeat within the batch, so the "in" filter lists
                // each number once.
                Set<String> billNoSet = new HashSet<>(dataEntities.length);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject dataAsset = dataEntity.getDataEntity();
                    String billNo = dataAsset.getString("billno");
                    billNoSet.add(billNo);
                }
                // Only id and billno are loaded; the query sees stored cards, so a card in this
                // batch that has never been saved matches nothing.
                DynamicObjectCollection existBillNos = QueryServiceHelper.query("fa_dataasset_card",
                        Fa.comma("id", "billno"), new QFilter[]{new QFilter("billno", "in", billNoSet)});
                Map<String, Long> existBillNoMap = new HashMap<>(existBillNos.size());
                for (DynamicObject existBillNo : existBillNos) {
                    // If two stored rows share a number, the later row overwrites the earlier one,
                    // leaving one id per number.
                    existBillNoMap.put(existBillNo.getString("billno"), existBillNo.getLong("id"));
                }
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject dataAsset = dataEntity.getDataEntity();
                    Long id = dataAsset.getLong("id");
                    String billNo = dataAsset.getString("billno");
                    Long existId = existBillNoMap.get(billNo);
                    // 重复登记编码校验
                    if(existId != null && !existId.equals(id)){
                        String message =  String.format(ResManager.loadKDString("登记编号“%s”已存在，请输入其他值。",
                                "DataAssetSubmitOp_0", "fi-fa-opplugin",new Object[0]),billNo);
                        this.addErrorMessage(dataEntity,message);
                    }
                    long orgId = dataAsset.getDynamicObject("org").getLong("id");
                    // Same leaf check as on save: an empty list means this card's organization is
                    // not a leaf.
                    List<Long> assetUnitLeafList = FaPermissionUtils.getLeafOrgs(false, Collections.singletonList(orgId), "09");
                    // 资产组织非叶子节点不允许新增资产卡片
                    if(assetUnitLeafList.isEmpty()){
                        String message =  ResManager.loadKDString("当前资产组织非叶子节点，不能新增数据资产卡片。","DataAssetSubmitOp_1",
                                "fi-fa-opplugin",new Object[0]);
                        this.addErrorMessage(dataEntity,message);
                    }
                }
            }
        });
    }

}
