/*
 * Narrows and checks the asset card mobile list when it is reached from the mobile home page.
 * setFilter keys off the parent form id being fap_mobile_home and adds two filters: the card's
 * head user must be the current user, and its business status must not be DELETE. beforeClosed
 * keys off a different signal, the custom param fapMobileHome being Boolean true. In that case it
 * loads the asset unit of every selected row from fa_card_real and cancels the close if those
 * units differ.
 */
package kd.fi.fa.formplugin.myasset.mobile.moblist;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.mvc.list.MobileListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fa.business.BizStatusEnum;

public class FapAssetMobListPlugin extends AbstractMobListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String parentFormId = getView().getFormShowParameter().getParentFormId();
        // 移动首页领用打开,需要进行过滤
        if("fap_mobile_home".equals(parentFormId)){
            e.getQFilters().add(new QFilter("headuseperson","=", UserServiceHelper.getCurrentUserId()));
            e.getQFilters().add(new QFilter("bizstatus","!=", BizStatusEnum.DELETE.toString()));
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The custom param must be exactly Boolean.TRUE; a missing param, false, or the string
        // "true" all skip the check.
        Object fapMobileHome = getView().getFormShowParameter().getCustomParam("fapMobileHome");
        // 移动首页领用打开,需要校验所选卡片
        if(Boolean.TRUE.equals(fapMobileHome)){
            Object source = e.getSource();
            // Only a MobileListView source carries the selected rows, so any other source closes
            // without the check.
            if(source instanceof MobileListView){
                ListSelectedRowCollection selectedRows = ((MobileListView) source).getSelectedRows();
                List<Object> ids = new ArrayList<>(selectedRows.size());
                for (ListSelectedRow row : selectedRows) {
                    ids.add(row.getPrimaryKeyValue());
                }
                // 取所有选择的卡片
                QFilter qFilter = new QFilter("id","in",ids);
                // Only the assetunit column is read, which is all the consistency check needs.
                DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", "assetunit", qFilter.toArray());
                // 判断所选的资产组织是否一致
                long assetunitId = 0L;
                for (DynamicObject realCard : realCards) {
                    // The first card's unit becomes the reference and each later card is compared
                    // with it. For units 5, 5, 7, the third card mismatches, so the tip is shown,
                    // the close is cancelled, and the loop stops.
                    if(assetunitId == 0L){
                        assetunitId = realCard.getLong("assetunit");
                    }else if(assetunitId != realCard.getLong("assetunit")){
                        getView().showTipNotification(ResManager.loadKDString("所选卡片的资产组织不一致，请重新选择。", "FapMobileHomePlugin_1", "fi-fa-formplugin"));
                        e.setCancel(true);
                        break;
                    }
                }
            }
        }
    }
}
