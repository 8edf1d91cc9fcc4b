/*
 * Form plugin for an asset withdrawal bill whose entry rows each name a real asset card and the
 * stock keeper who receives it back. When a new bill opens, afterCreateNewData reads the card id
 * or ids, the asset unit id and the card status from the show parameters and closes the form
 * unless the status is READY. It then fills the applier, department, company, asset org and
 * signer, and calls initEntity to build the entry rows. The two pickers registered in
 * registerListener limit which cards and departments can be chosen. propertyChanged and
 * beforeBindData keep each row's unit, amount, store place, store keeper and use department in
 * step with its card.
 */
package kd.fi.fa.formplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.utils.FaUserUtils;
import kd.fi.fa.business.utils.fap.FaManageAssetsUtils;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.ImageUtil;
import kd.fi.fa.utils.FaAddHeadPicture;
import kd.fi.fa.utils.FaF7DeptUtils;
import kd.fi.fa.utils.FaStorekeeperMatchUtil;
import kd.fi.fa.utils.FapUtils;

public class FaAssetWithdrawalPlugin extends AbstractFormPlugin {

    private static final String FIELD_REAL_CARD = "realcard";
    private static final String FIELD_UNIT = "unit";
    private static final String FIELD_AMOUNT = "amount";
    /**
     * Key of the entry grid. The card picker, initEntity, beforeBindData and the view refresh all
     * address rows through it.
     */
    private static final String ENTRY_ASSET_DRAWBACK = "assetdrawbackentry";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit realcard = this.getControl(FIELD_REAL_CARD);
        // Runs each time the card picker opens and appends conditions to the list's filter list.
        // Cards are limited to billstatus "C" and bizstatus READY in every case.
        realcard.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            QFilter qbillstatus = new QFilter("billstatus", "=", "C");
            QFilter qbizstatus = new QFilter("bizstatus", "=", "READY");
            filters.add(qbillstatus);
            filters.add(qbizstatus);

            DynamicObject applier = (DynamicObject)getModel().getValue("applier");
            // Without an applier the always-false condition "1 != 1" leaves the picker empty.
            if (applier == null) {
                filters.add(QFilter.of("1 != 1"));
            } else {
                QFilter qapplier = new QFilter("headuseperson", "=", applier.get("id"));
                DynamicObject assetOrg = (DynamicObject)getModel().getValue("assetorg");
                if(assetOrg!=null) {
                    long assetOrgId = assetOrg.getLong("id");
                    //资产组织
                    QFilter qAssetOrg = new QFilter("assetunit", "=",assetOrgId);
                    filters.add(qAssetOrg);
                    // 根据申请人在资产组织中的管理角色过滤卡片
                    int manageRole = FaManageAssetsUtils.getRoleType(assetOrgId, (Long)applier.get("id"));
                    if (0 == manageRole) {
                        filters.add(qapplier);
                    }
                    else if (1 == manageRole) {
                        //do nothing
                    }
                    else if (2 == manageRole) {
                        List<Object> cardIds = FaManageAssetsUtils.getLatestManageAssetIds(assetOrgId, ContextUtil.getUserId());
                        filters.add(new QFilter("id", "in", cardIds).or(qapplier));
                    }
                } else {
                    filters.add(qapplier);
                }
                filters.add(new QFilter("sourceflag", "!=", SourceFlagEnum.DATAASSET.name()));

                DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ASSET_DRAWBACK);
                // Collects the ids of cards already on entry rows, dropping rows with no card, so
                // the same card cannot be picked twice.
                Set<Object> cardIdSet =
                    entryEntity.stream().map(v -> v.get(FIELD_REAL_CARD + ".id")).filter(v -> v != null)
                        .collect(Collectors.toSet());
                // 排除分录中已选的卡片
                filters.get(0).and(new QFilter("id", "not in", cardIdSet));
            }
        });
        // The model is fetched once here and captured by the department picker lambda below.
        IDataModel model = this.getModel();
        BasedataEdit deptF7 = this.getControl("usedept");
        deptF7.addBeforeF7SelectListener(evt -> {
            // The department field lives on entry rows, so the event's row index selects whose
            // card governs the list.
            int row = evt.getRow();
            Object realCard = model.getValue(FIELD_REAL_CARD, row);
            // A row without a card gets an empty department list through the always-false filter.
            if (realCard == null) {
                ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
                List<QFilter> filters = param.getListFilterParameter().getQFilters();
                filters.add(QFilter.of("1 != 1"));
            }
            else {
                // The card's own org and the bill's asset org are both handed to
                // FaF7DeptUtils.beforeDeptSelect, which sets up the department filter.
                DynamicObject org = ((DynamicObject)realCard).getDynamicObject("org");
                // assetorg is read each time the department picker opens.
                DynamicObject assetUnit = (DynamicObject)model.getValue("assetorg");
                //根据实物卡片组织加载可用部门
                FaF7DeptUtils.beforeDeptSelect(evt, org , assetUnit);
            }

        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // All three custom parameters are read as strings. The asset unit id is later parsed with
        // Long.parseLong, so a non-numeric value throws there.
        String realcardId = (String)showParameter.getCustomParam("realcardid");
        String assetunitId = (String)showParameter.getCustomParam("assetunitid");
        String cardStatus = (String)showParameter.getCustomParam("cardstatus");

        //只有就绪状态的实物卡片才能退库
        if (!"READY".equalsIgnoreCase(cardStatus)) {
            getView().showMessage(ResManager.loadKDString("实物卡片不是就绪状态，无法进行退库操作。", "FaAssetWithdrawalPlugin_0", "fi-fa-formplugin"));
            // Clearing the changed flag before close keeps the new, half-filled bill from counting
            // as modified.
            getModel().setDataChanged(false);
            getView().close();
            return;
        }
//设置头像
        Long userId = ContextUtil.getUserId();
        // The applier is set by id and then read back as a full object, so its picture field can
        // be resolved to an image URL.
        getModel().setValue("applier", userId);
        DynamicObject sender = (DynamicObject)getModel().getValue("applier");
        String pictureField = sender.getString("picturefield");
        String imageFullUrl = ImageUtil.getImageTruePath(pictureField);
        Image userImage = this.getControl("picturefield");
        userImage.setUrl(imageFullUrl);
        //设置部门
        Map<String, Object> dpt = FaAddHeadPicture.getDptNameByUserId(userId);
        getModel().setValue("applierdept", dpt.get("dpt"));
        // applierdept is written before this check. A department id of 0 means the user has none,
        // and the form closes.
        if (((Long)dpt.get("dpt")).longValue() == 0) {
            getView().showMessage(ResManager.loadKDString("该用户没有部门，无法进行资产退库。", "FaAssetWithdrawalPlugin_1", "fi-fa-formplugin"));
            getView().close();
            return;
        }
        //设置组织
        Map<String, Object> depParent = OrgUnitServiceHelper.getCompanyfromOrg(dpt.get("dpt"));
        if (depParent != null && !depParent.isEmpty()) {
            getModel().setValue("applierorg", depParent.get("id"));
        }else {
            getView().showMessage(ResManager.loadKDString("该用户没有公司，无法进行资产退库。", "FaAssetWithdrawalPlugin_2", "fi-fa-formplugin"));
            getView().close();
            return;
        }

//设置资产组织
        getModel().setValue("assetorg", assetunitId);
//设置经办人
        DynamicObject storekeeper = FapUtils.checkStoreKeeper(this.getView(), Long.parseLong(assetunitId));
        // If no store keeper record or store keeper is configured, only a message is shown. The
        // form stays open with no signer and no entry rows.
        if (storekeeper == null || storekeeper.getDynamicObject("storekeeper") == null) {
            String msg = ResManager.loadKDString("该资产组织没有设置组织库管员，无法进行资产退库。", "FaAssetWithdrawalPlugin_5", "fi-fa-formplugin");
            getView().showMessage(msg);
            return;
        }
        getModel().setValue("signer", storekeeper.getDynamicObject("storekeeper"));
//初始化分录

        initEntity(realcardId, assetunitId, storekeeper);
    }

    /**
     * Chooses between two input shapes. A non-empty id without a comma, such as "123", fills one
     * row through ordinary setValue calls. Anything else is parsed as a JSON array of longs, such
     * as "[11,12]", and loaded in one batch.
     */
    private void initEntity(String realcardId, String assetUnitId, DynamicObject faStorekeeper) {
        if (StringUtils.isNotEmpty(realcardId) && !realcardId.contains(",")) {
            IDataModel dataModel = getModel();
            dataModel.batchCreateNewEntryRow(ENTRY_ASSET_DRAWBACK, 1);
            dataModel.setValue(FIELD_REAL_CARD, realcardId, 0);
            String selectFields = "storeplace,id,assetcat";
            // Reads storeplace and assetcat for the card, because the store keeper match works
            // from those fields.
            DynamicObject realcard = QueryServiceHelper.queryOne("fa_card_real", selectFields,
                new QFilter[] {new QFilter("id", "=", Long.parseLong(realcardId))});
            Long storeKeeperId = FaStorekeeperMatchUtil.getStoreKeeperId(realcard, assetUnitId);
            // A result of -1 means no store keeper matched the card's dimensions. The bill is then
            // marked unchanged and closed.
            if (storeKeeperId.longValue() == -1) {
                getView().showMessage(ResManager.loadKDString("该资产组织没有可用的库管员。", "FaAssetWithdrawalPlugin_3", "fi-fa-formplugin"));
                getModel().setDataChanged(false);
                getView().close();
                return;
            }
            dataModel.setValue("storekeeper", storeKeeperId);
            Object storeplaceId = realcard.get("storeplace");
            dataModel.setValue("store_place", storeplaceId, 0);
            // The row's use department is the admin org of the matched store keeper.
            dataModel.setValue("usedept", FaUserUtils.getAdminOrgByUse(storeKeeperId), 0);
        } else {
            Long[] ids = JSON.parseObject(realcardId, Long[].class);
            QFilter qFilter = new QFilter("id", "in", ids);
            String selectFields = "storeplace,id,assetcat";
            DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", selectFields, qFilter.toArray());
            // Batch rows are written while the model is in init mode between beginInit and
            // endInit, and updateView then redraws the grid.
            AbstractFormDataModel model = (AbstractFormDataModel)getModel();
            model.beginInit();
            // Column order here must match the order of values in every addRow array: card id,
            // store keeper, store place, use department.
            TableValueSetter setter = new TableValueSetter(new String[0]);
            setter.addField(FIELD_REAL_CARD, new Object[0]);
            setter.addField("storekeeper", new Object[0]);
            setter.addField("store_place", new Object[0]);
            setter.addField("usedept", new Object[0]);
            //根据退库库管员的维度（分类，存放地点）来决定批量明细的库管员
            if (faStorekeeper.getString("dimension").isEmpty() || faStorekeeper.getDynamicObjectCollection("storekeeperentry").isEmpty()) {
                //没有维度或者没有退库库管员，则获取选中的卡片的资产组织库管员
                Long orgStorekeeper = faStorekeeper.getLong("storekeeper_id");
                Object adminOrgByUse = FaUserUtils.getAdminOrgByUse(orgStorekeeper);
                //组织库管员只有一个，所有分录共用
                for(DynamicObject realCard : realCards) {
                    //分录行的实物卡片带出存放地点，用户带带出使用部门，经办人赋值资产组织的库管员
                    setter.addRow(new Object[]{realCard.getLong("id"), orgStorekeeper,realCard.getLong("storeplace"),adminOrgByUse});
                }
                model.batchCreateNewEntryRow(ENTRY_ASSET_DRAWBACK, setter);
            } else {
                //用于加快取库管员的速度
                Map<String,Long> dimensionToStorekeeperMap = new HashMap<>(1,1);
                for(DynamicObject realCard : realCards) {
                    //根据分类和地点来判断库管员是否存在，如果存在则直接放入分录行，不存在的调用库管员匹配程序获取对应的库管员
                    String key = realCard.getString("assetcat") + realCard.getString("storeplace");
                    if(dimensionToStorekeeperMap.containsKey(key)) {
                        setter.addRow(new Object[]{realCard.getLong("id"), dimensionToStorekeeperMap.get(key),realCard.getLong("storeplace"),FaUserUtils.getAdminOrgByUse(dimensionToStorekeeperMap.get(key))});
                    } else {
                        Long storeKeeperId = FaStorekeeperMatchUtil.getStoreKeeperId(realCard, assetUnitId);
                        setter.addRow(new Object[]{realCard.getLong("id"), storeKeeperId,realCard.getLong("storeplace"),FaUserUtils.getAdminOrgByUse(storeKeeperId)});
                        dimensionToStorekeeperMap.put(key,storeKeeperId);
                    }
                }
                model.batchCreateNewEntryRow(ENTRY_ASSET_DRAWBACK, setter);
            }
            model.endInit();
            getView().updateView(ENTRY_ASSET_DRAWBACK);
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //设置头像
        DynamicObject sender = (DynamicObject)getModel().getValue("applier");
        String pictureField = sender.getString("picturefield");
        String imageFullUrl = ImageUtil.getImageTruePath(pictureField);
        Image userImage = this.getControl("picturefield");
        userImage.setUrl(imageFullUrl);
        //设置部门
        Map<String, Object> dpt = FaAddHeadPicture.getDptNameByUserId((Long)sender.getPkValue());
        getModel().setValue("applierdept", dpt.get("dpt"));
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ASSET_DRAWBACK);
        if (entryEntity != null && !entryEntity.isEmpty()) {
            // Each row's unit and amount are copied from its card. A row whose card no longer
            // resolves aborts binding with a business exception.
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dyn = entryEntity.get(i);
                DynamicObject realCard = dyn.getDynamicObject(FIELD_REAL_CARD);
                if (realCard == null) {
                    throw new KDBizException(ResManager.loadKDString("实物卡片不存在，请检查数据。", "FaAssetWithdrawalPlugin_4", "fi-fa-formplugin"));
                }
                DynamicObject unit = realCard.getDynamicObject(FIELD_UNIT);
                BigDecimal assetAmount = realCard.getBigDecimal("assetamount");
                getModel().setValue(FIELD_UNIT, unit.getPkValue(), i);
                getModel().setValue(FIELD_AMOUNT, assetAmount, i);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        if (FIELD_REAL_CARD.equals(propName)) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
            // Clearing a card also clears unit, amount and store place, but the row's store keeper
            // and use department are left as they were.
            if (newValue == null) {
                getModel().setValue(FIELD_UNIT, null, rowIndex);
                getModel().setValue(FIELD_AMOUNT, null, rowIndex);
                //卡片清空时存放地点也清空
                getModel().setValue("store_place", null, rowIndex);
            } else {
                DynamicObject unit = newValue.getDynamicObject(FIELD_UNIT);
                BigDecimal assetAmount = newValue.getBigDecimal("assetamount");
                //卡片变了 存放地点也要发生变化
                DynamicObject storeplace = newValue.getDynamicObject("storeplace");
                // The card is queried again for id, storeplace and assetcat, the same field set
                // initEntity passes to the store keeper match.
                DynamicObject realCard =
                    QueryServiceHelper.queryOne("fa_card_real", "id,storeplace,assetcat", new QFilter("id", "=", newValue.getLong("id")).toArray());
                String assetUnitId = ((DynamicObject) getModel().getValue("assetorg")).getString("id");
                Long storekeeper = FaStorekeeperMatchUtil.getStoreKeeperId(realCard, assetUnitId);


                getModel().setValue(FIELD_UNIT, unit.getPkValue(), rowIndex);
                getModel().setValue(FIELD_AMOUNT, assetAmount, rowIndex);
                getModel().setValue("store_place", storeplace, rowIndex);

                // Writing storekeeper here passes through the storekeeper branch below, which then
                // fills usedept for the same row.
                getModel().setValue("storekeeper", storekeeper, rowIndex);
            }
        }
        else if ("storekeeper".equals(propName)) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
            // A cleared store keeper leaves usedept unchanged. Otherwise it becomes the keeper's
            // admin org.
            if (newValue != null) {
                //属性为用户
                DynamicObject adminOrgByUser = FaUserUtils.getAdminOrgByUser(newValue);
                getModel().setValue("usedept", adminOrgByUser, rowIndex);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Resets the changed flag after binding, so values written in beforeBindData do not make a
        // freshly opened bill look edited.
        this.getView().getModel().setDataChanged(false);
        //单据状态为D时，暂存和提交按钮设置为不可见
        IFormView view = this.getView();
        DynamicObject bill = view.getModel().getDataEntity();
        // For bills in status D, the controls keyed "sava" and "bar_submit" are hidden.
        if (bill.getString("billstatus").equals(BillStatus.D.toString())) {
            view.setVisible(Boolean.FALSE, new String[]{"sava"});
            view.setVisible(Boolean.FALSE, new String[]{"bar_submit"});
        }
    }
}
