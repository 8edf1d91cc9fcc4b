/*
 * Fills a panel of labels with the real asset card linked to a finance card, and lets the user
 * drill into that card. When the form is created, it takes the real card from the parent page's
 * data. It stores the card's id in its own realcard field and writes the labels through
 * loadLabelInfo. The click handlers later reload the full card by that stored id, so they rely on
 * afterCreateNewData having set it.
 */
package kd.fi.fa.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.fa.business.dao.factory.FaInitRealCardDaoFactory;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.ContextUtil;
import kd.sdk.annotation.SdkDeprecated;

public class FaFinCardRealMsg extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        // The parent page is found by the parent page id in the show parameter. getViewNoPlugin
        // returns its view without its plugins, and only its data model is read here.
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        IDataModel thisModel = parentView.getModel();
        DynamicObject dynObj = thisModel.getDataEntity();
        // 财务信息界面当前的实物卡片
        DynamicObject realCurCard = (DynamicObject) dynObj.get("realcard");
        // If the parent has no real card, the realcard field stays empty and no label is written.
        if (realCurCard != null) {
            this.getModel().setValue("realcard", realCurCard.getLong("id"));
            FaFinCardRealMsg.loadLabelInfo(realCurCard, this.getView());
        }
    }

    /**
     * Looks up each label by key on the given view, so any view passed in must hold controls with
     * these keys.
     */
    public static void loadLabelInfo(DynamicObject realCurCard, IFormView formView) {
        // 资产基本信息
        ((Label) formView.getControl("l_org")).setText(realCurCard.getString("org.name"));
        ((Label) formView.getControl("l_assetname")).setText(realCurCard.getString("assetname"));
        ((Label) formView.getControl("l_assetname1")).setText(realCurCard.getString("assetname"));
        ((Label) formView.getControl("l_model")).setText((String) realCurCard.get("model"));
        ((Label) formView.getControl("l_number")).setText((String) realCurCard.get("number"));
        ((Label) formView.getControl("l_assetcat")).setText(realCurCard.getString("assetcat.name"));
        // Dates are shown in the current user's configured date format rather than a fixed
        // pattern.
        String dateFormat = InteServiceHelper.getDateFormat(ContextUtil.getUserId());
        ((Label) formView.getControl("l_realaccountdate")).setText(FaUtils.parseDateByFormatString(realCurCard.getDate("realaccountdate"), dateFormat));
        // 折旧信息
        ((Label) formView.getControl("l_originmethod")).setText(realCurCard.getString("originmethod.name"));
        // 管理信息
        ((Label) formView.getControl("l_storeplace")).setText(realCurCard.getString("storeplace.name"));
        ((Label) formView.getControl("l_headusedept")).setText(realCurCard.getString("headusedept.name"));
        ((Label) formView.getControl("l_supplier")).setText(realCurCard.getString("supplier.name"));
        // 附加设备
        formView.setEnable(realCurCard.getBoolean("isfacility"), new String[]{"buttonap"});
        // The quantity is shown at the precision of its measurement unit. Rounding mode 4 is
        // BigDecimal.ROUND_HALF_UP, so 12.345 with precision 2 shows as "12.35". Without a unit,
        // trailing zeros are stripped instead, so 12.500 shows as "12.5".
        Long unitID = (Long) realCurCard.get("unit.id");
        if (unitID != null) {
            DynamicObject unit = BusinessDataServiceHelper.loadSingleFromCache(unitID, "bd_measureunits", "precision");
            int unitPrecision = unit.getInt("precision");
            ((Label) formView.getControl("l_assetamount")).setText(realCurCard.getBigDecimal("assetamount").setScale(unitPrecision, 4)
                    .toString());

        } else {
            ((Label) formView.getControl("l_assetamount")).setText(realCurCard.getBigDecimal("assetamount").stripTrailingZeros().toPlainString());
        }
    }

    @Override
    @SdkDeprecated
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both keys are registered here, and both clicks are handled in click below.
        addClickListeners(new String[]{"buttonap"});
        addClickListeners(new String[]{"l_number"});
    }

    @Override
    @SdkDeprecated
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        IDataModel dataModel = this.getModel();
        // The card is re-read through the DAO by the primary key in this form's realcard field.
        // This lets the handlers see its stored entries, such as facility_entry, and not only what
        // the parent carried.
        DynamicObject realcard = FaInitRealCardDaoFactory.getInstance().queryOne(dataModel.getDataEntity().getDynamicObject("realcard").getPkValue());
        String contryKey = control.getKey();
        // 附加设备
        if ("buttonap".equals(contryKey)) {
            DynamicObjectCollection advs = realcard.getDynamicObjectCollection("facility_entry");
            FormShowParameter param = new FormShowParameter();
            param.setFormId("fa_additiondevice");
            param.getOpenStyle().setShowType(ShowType.Modal);
            // The additional-device rows reach the modal form as its custom param "entry".
            param.setCustomParam("entry", advs);
            this.getView().showForm(param);
        } else if ("l_number".equals(contryKey)) {
            // 打开对应卡片
            Object realPk = realcard.getPkValue();
            // The real card opens in a tab by its primary key, with a localized caption.
            FaUtils.showTabForm("fa_card_real", ResManager.loadKDString("实物卡片", "FaFinCardRealMsg_0", "fi-fa-formplugin", new Object[0]), realPk, this.getView());
        }
    }
}
