/*
 * Runs when a mobile bill form opened from a scan is initialised, and checks whether the current
 * user may open the scanned physical card. The card is looked up by the bill's primary key. If it
 * is missing, or the user is neither its head user nor able to manage it within its asset unit,
 * false is returned to the parent and the form closes.
 */
package kd.fi.fa.formplugin.myasset.mobile;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fa.business.utils.fap.FaManageAssetsUtils;

/**
 * @类名 FaAssetMobileFormPlugin
 * @类描述 资产移动端表单
 */
public class FaAssetMobileFormPlugin extends AbstractMobFormPlugin {

    @Override
    public void initialize() {
        super.initialize();
        //校验当前登录人是否有权限操作这个扫码得到的实物卡片
        if (this.getView().getFormShowParameter() instanceof MobileBillShowParameter) {
            MobileBillShowParameter formShowParameter = (MobileBillShowParameter) this.getView().getFormShowParameter();
            if (formShowParameter.getCustomParam("scanResult") != null){
                Object pkId = formShowParameter.getPkId();
                QFilter qFilter=new QFilter("id","=",pkId);
                //查询实物卡片的使用人，维护单位
                DynamicObject realCard = QueryServiceHelper.queryOne("fa_card_real",
                        "id,headuseperson,assetunit", qFilter.toArray());
                if (realCard == null) {
                    this.getView().returnDataToParent(false);
                    this.getView().close();
                    return;
                }
                long userId = UserServiceHelper.getCurrentUserId();
                List<Object> assetIds = new ArrayList<>(1);
                // Manageable ids are fetched only when the user is not the head user. For the head
                // user the list stays empty and the check below passes anyway.
                if (userId!= realCard.getLong("headuseperson")){
                    //当前操作人不是使用人时，取其在该资产管理单元下可管理的卡片
                    long assetUnitId = realCard.getLong("assetunit");
                    assetIds = FaManageAssetsUtils.getLatestManageAssetIds(assetUnitId, userId);
                }
                // For example, user 5 opening a card whose head user is 7 is let through only if
                // the card's id is among user 5's manageable ids in that asset unit.
                if (userId!= realCard.getLong("headuseperson") && !assetIds.contains(pkId)){
                    this.getView().returnDataToParent(false);
                    this.getView().close();
                }
            }
        }


    }

}
