/*
 * Builds a mobile bill for returning physical asset cards to storage. When a new bill is created,
 * it fills the applier's department and company. It takes the asset org from the caller's
 * assetunit parameter and uses the storekeeper found for that org as both operator and signer. It
 * then adds one entry row for each card id passed in as id or ids, and aborts if any card is not
 * READY. Later, changing the header return location copies it to the selected row, and tapping a
 * row opens a floating detail form. A successful submit hands a CloseAndUpdate result to the
 * parent and closes the form.
 */
package kd.fi.fa.formplugin.myasset.mobile;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.MobileListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.dao.IFaBaseDao;
import kd.fi.fa.business.dao.factory.FaBaseDaoFactory;
import kd.fi.fa.business.model.ReturnDataBean;
import kd.fi.fa.business.utils.FaUserUtils;
import kd.fi.fa.common.util.ImageUtil;
import kd.fi.fa.utils.FaStorekeeperMatchUtil;
import kd.fi.fa.utils.FapUtils;

/**
 * <h3> 移动端 - 实物退库表单插件 </h3>
 * <p> Mobile - Assets Drawback Edit Plugin </p>
 */
public class FaAssetDrawbackMobPlugin extends AbstractMobFormPlugin implements RowClickEventListener {

    /**
     * Runs once for a new bill. The early returns leave the form partly filled: submit is disabled
     * when no storekeeper is found, and the form closes when there is no company or a card is not
     * ready.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 初始化申请人部门及公司
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject applier = dataEntity.getDynamicObject("applier");
        //根据申请人带入
        Object assetOrgId = this.getView().getFormShowParameter().getCustomParam("assetunit");
        // The department is resolved from the applier and may be null. In that case the company
        // lookup is skipped and the else branch at the bottom runs.
        DynamicObject adminOrg = FaUserUtils.getAdminOrgByUser(applier);
        this.getModel().setValue("applierdept", adminOrg);
        Map<String, Object> depParent = null;
        if (adminOrg != null) {
            depParent = OrgUnitServiceHelper.getCompanyfromOrg(adminOrg.getLong("id"));
        }
        // A null or empty company map means the applier has no company, which sends control to the
        // message-and-close branch.
        if (depParent != null && !depParent.isEmpty()) {
            this.getModel().setValue("applierorg", depParent.get("id"));
            this.getModel().setValue("assetorg", assetOrgId);
            // The storekeeper check is keyed by the asset org. With no match, submit is disabled
            // and no card rows are added.
            DynamicObject storekeeper = FapUtils.checkStoreKeeper(this.getView(), Long.parseLong(assetOrgId.toString()));
            if (storekeeper == null) {
                this.getView().setEnable(false, new String[]{"btn_submit"});
                return;
            } else {
                // The same storekeeper fills both operator and signer.
                this.getModel().setValue("operator", storekeeper.getDynamicObject("storekeeper"));
                this.getModel().setValue("signer", storekeeper.getDynamicObject("storekeeper"));
            }

            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // Callers pass either a single card id or a list. A single id is wrapped into a
            // one-element list so that one query serves both cases, and when both are given the
            // list wins.
            Long realCardId = (Long) formShowParameter.getCustomParam("id");
            List<Object> realCardIds = (List<Object>) formShowParameter.getCustomParam("ids");
            if (realCardId == null && realCardIds == null) {
                return;
            }
            if (realCardId != null && realCardIds == null) {
                realCardIds = new ArrayList<>(1);
                realCardIds.add(realCardId);
            }
            QFilter idQFilter = new QFilter("id", "in", realCardIds);
            // All requested cards are loaded in one query through the base DAO for
            // fa_card_real_base.
            DynamicObject[] realCards = FaBaseDaoFactory.getInstance("fa_card_real_base").query(idQFilter);
            for (DynamicObject realCard : realCards) {
                if (realCard != null) {
                    // Each row's storekeeper is matched from that card and the asset org,
                    // separately from the header storekeeper found above.
                    final Long storeKeeperId = FaStorekeeperMatchUtil.getStoreKeeperId(realCard, assetOrgId.toString());
                    String bizStatus = realCard.getString("bizstatus");
                    // Any card whose bizstatus is not READY, compared ignoring case, aborts the
                    // whole load. An error is shown and the form closes, even if earlier rows were
                    // already added.
                    if (!"READY".equalsIgnoreCase(bizStatus)) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("\u5b9e\u7269\u5361\u7247\u4e0d\u662f\u5c31\u7eea\u72b6\u6001\uff0c\u65e0\u6cd5\u8fdb\u884c\u9000\u5e93\u64cd\u4f5c\u3002", "FaAssetDrawbackMobPlugin_0", "fi-fa-formplugin", new Object[]{}));
                        this.getView().close();
                        return;
                    }
                    DynamicObject storeplace = realCard.getDynamicObject("storeplace");
                    // Each card overwrites the header return location, so with several cards the
                    // header ends up holding the last card's location.
                    this.getModel().initValue("new_storeplace", storeplace);
                    // Each card gets its own new entry row, and the setValue calls below all
                    // target that row index.
                    int rowIndex = this.getModel().createNewEntryRow("assetdrawbackentry");
                    this.getModel().setValue("storekeeper", storeKeeperId, rowIndex);
                    this.getModel().setValue("realcard", realCard, rowIndex);
                    this.getModel().setValue("store_place", storeplace, rowIndex);
                    // The use department is derived from the row's storekeeper id, not from the
                    // applier.
                    this.getModel().setValue("usedept", FaUserUtils.getAdminOrgByUse(storeKeeperId), rowIndex);
                }
            }

        } else {
            // Reached when the applier has no department or the department has no company. The
            // form is closed rather than left half-filled.
            this.getView().showMessage(ResManager.loadKDString("\u8be5\u7528\u6237\u6ca1\u6709\u516c\u53f8\uff0c\u65e0\u6cd5\u8fdb\u884c\u8d44\u4ea7\u9000\u5e93\u3002", "FaAssetWithdrawalPlugin_2", "fi-fa-formplugin", new Object[0]));
            this.getView().close();
            return;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // A new header return location is copied only to the currently selected entry row. For
        // example, with three rows and row 1 selected, rows 0 and 2 keep their own location.
        if ("new_storeplace".equals(e.getProperty().getName())) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("assetdrawbackentry");
            // Only the first change in the change set is used.
            ChangeData changeData = e.getChangeSet()[0];
            this.getModel().setValue("store_place", changeData.getNewValue(), rowIndex);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 退回库存地点选择列表设为必录
        BasedataEdit storeplace = this.getView().getControl("new_storeplace");
        // Just before the location picker opens, it is marked must-input when it is a mobile list.
        // Other show parameter types are left unchanged.
        storeplace.addBeforeF7SelectListener(evt -> {
            FormShowParameter showParameter = evt.getFormShowParameter();
            if (showParameter instanceof MobileListShowParameter) {
                ((MobileListShowParameter) showParameter).setMustInput(Boolean.TRUE);
            }
        });
        // Row taps on the card entry call back into entryRowClick on this plugin.
        CardEntry entry = (CardEntry) this.getControl("assetdrawbackentry");
        entry.addRowClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The row-count label is refreshed from the entry size. If the entry collection is null,
        // the label keeps its current text.
        this.setRowCount();

        // 工作流中打开时隐藏申请人信息
        String appId = this.getView().getFormShowParameter().getAppId();
        // An app id of wf hides the applier panel. Otherwise the name, phone and photo are filled
        // from the applier, and nothing is filled when there is no applier.
        if ("wf".equals(appId)) {
            this.getView().setVisible(false, "flex_applier");
        } else {
            DynamicObject applier = (DynamicObject) this.getModel().getValue("applier");
            if (applier != null) {
                this.getLabelByKey("lab_name").setText(applier.getString("name"));
                this.getLabelByKey("lab_telephone").setText(applier.getString("phone"));
                this.getImageByKey("img_applier").setUrl(ImageUtil.getImageTruePath(applier.getString("picturefield")));
            }
        }
    }

    /**
     * These typed lookups rely on the control under the key really being a Label or an Image; a
     * different control type fails at the cast.
     */
    private Label getLabelByKey(String key) {
        return this.getView().getControl(key);
    }

    private Image getImageByKey(String key) {
        return this.getView().getControl(key);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        //获取操作后返回参数
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Only a successful submit returns data to the parent. Other operations, and failed ones,
        // leave the form open.
        if (operationResult.isSuccess()) {
            String key = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
            if ("submit".equals(key)) {
                ReturnDataBean returnDataBean = new ReturnDataBean(ReturnDataBean.ActionCode.CloseAndUpdate);
                this.getView().returnDataToParent(returnDataBean);
                this.getView().close();
            }
        }
    }

//  更新实物卡片业务状态
    private void updateRealCardBizStatus(Object pkValue){
        // Reads the card by key, sets its bizstatus to DRAWBACKING and writes it back through the
        // same DAO.
        IFaBaseDao realCardDao = FaBaseDaoFactory.getInstance("fa_card_real");
        DynamicObject realCard = realCardDao.queryOne(pkValue);
        realCard.set("bizstatus", BizStatusEnum.DRAWBACKING);
        realCardDao.updateOne(realCard);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        int row = evt.getRow();
        Object realCard = this.getModel().getValue("realcard", row);
        Object comment = this.getModel().getValue("comment", row);
        Object storekeeper = this.getModel().getValue("storekeeper", row);

        // The detail form opens only when the row has both a card and a storekeeper. The comment
        // may be null and is passed on as it is.
        if (realCard != null && storekeeper != null) {
            Long realCardId = ((DynamicObject) realCard).getLong("id");
            Long storekeeperId = ((DynamicObject) storekeeper).getLong("id");
            MobileFormShowParameter parameter = new MobileFormShowParameter();
            parameter.setCustomParam("realcardid", realCardId);
            parameter.setCustomParam("storekeeperid", storekeeperId);
            parameter.setCustomParam("comment", comment);
            // Floating shows the detail form over this one rather than replacing it.
            parameter.getOpenStyle().setShowType(ShowType.Floating);
            parameter.setFormId("fa_withdraw_detail");
            this.getView().showForm(parameter);

        }
    }

    private void setRowCount(){
        Label rowCount = (Label) this.getControl("rowcount");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("assetdrawbackentry");
        if (entryEntity != null) {
            rowCount.setText(String.valueOf(entryEntity.size()));
        }
    }

}
