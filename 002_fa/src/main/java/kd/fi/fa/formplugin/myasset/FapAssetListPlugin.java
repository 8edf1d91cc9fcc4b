/*
 * Limits a fixed-asset card list to one of two modes chosen by the "role" custom parameter, and
 * opens apply, transfer, withdraw and repair bills from it. In "person" mode setFilter adds the
 * current user's card conditions. In "manager" mode it resolves a single asset organization,
 * filters by it and the user's role there, and caches that organization under "assetUnitId", with
 * "0" meaning none or several. showForm reads that cache, or for persons derives the organization
 * from the selected cards, checks the selection, and passes organization and card ids to the bill
 * it opens. filterContainerInit and filterContainerBeforeF7Select limit the organization filter to
 * organizations the manager manages.
 */
package kd.fi.fa.formplugin.myasset;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.validate.BillStatus;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.utils.fap.FaManageAssetsUtils;
import kd.fi.fa.common.util.ContextUtil;

public class FapAssetListPlugin extends AbstractListPlugin {


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The license is checked for the current user against the "fa_asset_transfer" business
        // object; without it the list is not opened and the cancel form carried by the check
        // result is shown instead.
        LicenseCheckResult result = LicenseServiceHelper.checkByAppAndBizObj("/OSOW2CPH91+", "fa_asset_transfer", UserServiceHelper.getCurrentUserId());
        if (!result.getHasLicense()) {
            e.setCancel(true);
            e.setCancelFormShowParameter(result.getCancelFormShowParameter());
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        //个人转移传的个人参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A role other than "person" or "manager", including a missing one, adds nothing beyond
        // the base filters.
        Object role = customParams.get("role");
        if ("person".equals(role)) {
            e.getQFilters().addAll(getQfilters());
        } else if ("manager".equals(role)) {
            // The selected main organizations are read as a list of Long ids; its size picks one
            // of the three branches below.
            List<Long> orgIds = (ArrayList<Long>) e.getMainOrgQFilter().getValue();

            // With several main organizations, only an "assetunit.id" common filter using "=" with
            // a non-empty value can narrow the list to one organization; managedIds just records
            // that such a filter was found.
            if (orgIds.size() > 1) {
                List<QFilter> qFilters = e.getQFilters();
                List<Object> managedIds = null;
                for (QFilter qFilter : qFilters) {
                    if ("assetunit.id".equals(qFilter.getProperty())) {
                        if ("=".equals(qFilter.getCP()) && !QEmptyValue.value.equals(qFilter.getValue())) {
                            Long orgId = (Long) qFilter.getValue();
                            addQfilters(e.getQFilters(), orgId);
                            managedIds = new ArrayList<>(1);
                            this.getPageCache().put("assetUnitId", String.valueOf(orgId));
                        } else {

                            // 单据列表选多组织，只需提示，不流转数据
                            // 借助缓存标记，避免重复提示
                            if (this.getView().getPageCache().get("reminded") != null) {

                                String msg = ResManager.loadKDString("该列表仅支持同时查询一个组织的数据。", "FapAssetListPlugin_1", "fi-fa-formplugin");
                                this.getView().showTipNotification(msg);

                                // 移除记录提示的缓存
                                this.getView().getPageCache().remove("reminded");
                            } else {

                                this.getView().getPageCache().put("reminded", "true");
                            }
                            // 置空
                            e.getQFilters().add(QFilter.of("1 != 1"));
                            this.getPageCache().put("assetUnitId", "0");
                        }
                        // Only the first "assetunit.id" filter is examined.
                        break;
                    }
                }
                // Reached when no "assetunit.id" filter exists or it was not a usable "=", so the
                // list is emptied; if no such filter exists the cached assetUnitId is not touched
                // here.
                if (managedIds == null) {
                    qFilters.add(QFilter.of("1 != 1"));
                }
            } else if (orgIds.size() == 1) {
                // A single main organization is used directly, with no common-filter check.
                addQfilters(e.getQFilters(), orgIds.get(0));
                this.getPageCache().put("assetUnitId", String.valueOf(orgIds.get(0)));
            } else {
                // 组织为空，不流转数据
                e.getQFilters().add(QFilter.of("1 != 1"));
                this.getPageCache().put("assetUnitId", "0");
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        Object role = this.getView().getFormShowParameter().getCustomParam("role");
        for (FilterColumn column : commonFilterColumns) {
            String fieldName = column.getFieldName();
            // Only the "assetunit.name" column is customized, and only for managers.
            if ("assetunit.name".equals(fieldName)) {
                if ("manager".equals(role)) {
                    // 管理员转移
                    long userId = UserServiceHelper.getCurrentUserId();
                    long userDefaultOrgID = UserServiceHelper.getUserDefaultOrgID(userId);
                    long defaultValue = 0L;

                    Set<Long> managedOrgIds = FaManageAssetsUtils.getManagedOrgIds(userId, true);
                    for (Long orgId : managedOrgIds) {
                        if (Objects.equals(userDefaultOrgID, orgId)) {
                            defaultValue = userDefaultOrgID;
                            break;
                        }
                    }

                    QFilter qFilter = new QFilter("id", "in", managedOrgIds);
                    // Organization names are loaded so each combo item shows a name while its
                    // value is the id as a string.
                    DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org",
                            "id,name",
                            qFilter.toArray());
                    List<ComboItem> comboItems = new ArrayList<>(orgs.length);

                    for (DynamicObject org : orgs) {
                        ComboItem item = new ComboItem();
                        item.setValue(org.getString("id"));

                        ILocaleString name = org.getLocaleString("name");
                        // The caption is rebuilt from the name's locale value alone.
                        LocaleString localeString = new LocaleString(name.getLocaleValue());
                        item.setCaption(localeString);
                        comboItems.add(item);
                    }

                    // Combo items apply only to a CommonBaseDataFilterColumn, but the default
                    // value below is set on any column type.
                    if (column instanceof CommonBaseDataFilterColumn) {
                        ((CommonBaseDataFilterColumn) column).setComboItems(comboItems);
                    }

                    if (defaultValue == 0L && !managedOrgIds.isEmpty()) {
                        defaultValue = managedOrgIds.iterator().next();
                    }
                    // A user who manages no organization gets "0" as the default.
                    column.setDefaultValue(String.valueOf(defaultValue));
                }
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object role = customParams.get("role");
        if ("assetunit.id".equals(args.getFieldName())) {
            // 管理员转移时限定可选的组织
            if ("manager".equals(role)) {
                // The F7 picker for "assetunit.id" offers only managed organizations; this
                // overload takes no flag and returns a List.
                List<Long> managedOrgIds = FaManageAssetsUtils.getManagedOrgIds(UserServiceHelper.getCurrentUserId());
                args.getCustomQFilters().add(new QFilter("id", "in", managedOrgIds));
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        final String itemKey = evt.getItemKey();

        switch (itemKey) {
            // "apply" opens a new apply bill without any selection or organization checks.
            case "apply": {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId("fa_asset_apply");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
                break;
            }
            case "transfer": {
                // Transfer, withdraw and repair all pass the selected rows through showForm, which
                // validates them before opening the target bill.
                showForm("fa_asset_transfer", this.getSelectedRows());
                break;
            }
            case "withdraw": {
                showForm("fa_asset_drawback", this.getSelectedRows());
                break;
            }
            case "repair": {
                showForm("fa_apply_repair", this.getSelectedRows());
                break;
            }
            default:
                break;
        }
    }

    private void showForm(String formId, ListSelectedRowCollection selectedRows) {

        // With nothing selected, a tip is shown and no bill opens.
        if (selectedRows == null || selectedRows.isEmpty()) {
            String msg = ResManager.loadKDString("请选择卡片。", "FapAssetListPlugin_2", "fi-fa-formplugin");
            this.getView().showTipNotification(msg);
            return;
        }

        int size = selectedRows.size();
        // 50 * 10000 is 500,000, so a selection of 500,000 cards or more is rejected.
        if (size >= 50 * 10000) {
            String msg = ResManager.loadKDString("所选卡片过多，请重新选择。", "FapAssetListPlugin_8", "fi-fa-formplugin");
            this.getView().showTipNotification(msg);
            return;
        }

        // Primary keys are collected in selection order; later queries and the "realcardid"
        // parameter use this list.
        List<Object> realCardIds = new ArrayList<>(size);
        for (ListSelectedRow row : selectedRows) {
            realCardIds.add(row.getPrimaryKeyValue());
        }

        // Stays 0 for a person if the card query returns no rows.
        Long assetUnitId = 0L;
        Object role = this.getView().getFormShowParameter().getCustomParam("role");
        if ("manager".equals(role)) {
            // Managers rely on the value setFilter cached: missing or "0" means the list was not
            // narrowed to exactly one organization.
            if (this.getPageCache().get("assetUnitId") == null ||
                    "0".equals(this.getPageCache().get("assetUnitId"))) {
                String msg = ResManager.loadKDString("选了多个资产组织的数据，或者列表做了多个资产组织的过滤，请重新选择。", "FapAssetListPlugin_3", "fi-fa-formplugin");
                this.getView().showTipNotification(msg);
                return;
            }
            assetUnitId = Long.valueOf(this.getPageCache().get("assetUnitId"));
        } else {
             // 所选卡片不能多个组织
            QFilter qFilter = new QFilter("id", "in", realCardIds);
            // Persons derive the organization from the selected cards themselves. The set counts
            // distinct organizations, and assetUnitId ends as the last card's organization, which
            // is the only one when the set has a single entry.
            DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real",
                    "assetunit",
                    qFilter.toArray());
            Set<Long> assetUnitIds = new HashSet<>(size);

            for (DynamicObject card : realCards) {
                assetUnitIds.add(card.getLong("assetunit"));
                assetUnitId = (card.getLong("assetunit"));
            }

            // For example, cards from organizations 11 and 12 give a set of size 2 and are
            // rejected.
            if (assetUnitIds.size() > 1) {
                String msg = ResManager.loadKDString("不能同时选多个资产组织的卡片，请重新选择。", "FapAssetListPlugin_6", "fi-fa-formplugin");
                this.getView().showTipNotification(msg);
                return;
            }
        }

        if ("fa_apply_repair".equals(formId)) {
            // 已经在维修中的卡片不能再次维修
            QFilter qFilter = new QFilter("billstatus", "in", new String[]{"A", "B"});
            qFilter.and("entryentity.realcard", "in", realCardIds);
            DynamicObjectCollection bills = QueryServiceHelper.query("fa_apply_repair",
                    "entryentity.realcard realcard",
                    qFilter.toArray());

            if (!bills.isEmpty()) {
                // Only the first matching card is named in the message; if its number cannot be
                // found, the method still returns, just without a tip.
                QFilter qFilterCard = new QFilter("id", "=", bills.get(0).getLong("realcard"));
                DynamicObject sourceBill = QueryServiceHelper.queryOne("fa_card_real", "number",
                        qFilterCard.toArray());

                if (sourceBill != null) {
                    String msg = String.format(
                            ResManager.loadKDString("卡片%s已经在维修中，请检查。", "FapAssetListPlugin_4", "fi-fa-formplugin"),
                            sourceBill.getString("number"));
                    this.getView().showTipNotification(msg);
                }
                return;
            }

            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(formId);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setCustomParam("assetunitid", String.valueOf(assetUnitId));
            // One id is passed as plain text, several as a JSON array, e.g. ids 101 and 102 become
            // "[101,102]".
            if (realCardIds.size() == 1) {
                parameter.setCustomParam("realcardid", String.valueOf(realCardIds.get(0)));
            } else {
                parameter.setCustomParam("realcardid", JSON.toJSONString(realCardIds));
            }
            this.getView().showForm(parameter);
        } else {
            // 转移、撤回
            // 卡片的业务状态不是就绪时，不能转移、撤回
            SqlBuilder sql = new SqlBuilder();
            // Any selected card whose business status is not READY returns a row, and one such row
            // blocks transfer and withdraw.
            sql.append("select fid from t_fa_card_real where fbizstatus != 'READY' and ");
            sql.appendIn("fid", realCardIds);
            // try-with-resources closes the DataSet whichever branch runs.
            try (DataSet ds = DB.queryDataSet(FapAssetListPlugin.class.getName(),
                    DBRoute.of("fa"),
                    sql)) {
                if (ds.hasNext()) {
                    String msg = ResManager.loadKDString("所选卡片存在非就绪状态的，请检查。", "FapAssetListPlugin_5", "fi-fa-formplugin");
                    this.getView().showTipNotification(msg);
                } else {
                    BillShowParameter parameter = new BillShowParameter();
                    parameter.setFormId(formId);
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    parameter.setCustomParam("assetunitid", String.valueOf(assetUnitId));
                    if (realCardIds.size() == 1) {
                        parameter.setCustomParam("realcardid", String.valueOf(realCardIds.get(0)));
                    } else {
                        parameter.setCustomParam("realcardid", JSON.toJSONString(realCardIds));
                    }
                    // 转移时添加存放地点参数
                    if ("fa_asset_transfer".equals(formId)) {
                        // The storage place comes from the first selected card only, even when
                        // several cards are passed.
                        QFilter qFilter = new QFilter("id", "=", realCardIds.get(0));
                        DynamicObject realCard = QueryServiceHelper.queryOne("fa_card_real", "storeplace",
                                qFilter.toArray());
                        parameter.setCustomParam("storeplaceid", realCard.getString("storeplace"));
                    }

                    // cardstatus can be set to READY unconditionally because the query above found
                    // no non-ready card.
                    parameter.setCustomParam("cardstatus", BizStatusEnum.READY.toString());
                    this.getView().showForm(parameter);
                }
            }
        }
    }

    /**
     * Person-mode conditions: cards whose user is the current user, with no backup, storage or
     * deleted rows and bill status C.
     */
    private static List<QFilter> getQfilters() {
        List<QFilter> qFilters = new LinkedList<>();
        // 添加个人条件

        qFilters.add(new QFilter("headuseperson", "=", ContextUtil.getUserId()));

        // 固定条件
        qFilters.add(new QFilter("isbak", "=", false));
        qFilters.add(new QFilter("isstoraged", "=", false));
        qFilters.add(new QFilter("bizstatus", "!=", BizStatusEnum.DELETE.toString()));
        qFilters.add(new QFilter("billstatus", "=", BillStatus.C.toString()));
        return qFilters;
    }

    /**
     * Role type 1 gets only the common filters, so every non-deleted, non-backup card of the
     * organization is visible. Any other role type is limited to the asset ids the user manages
     * there.
     */
    private void addQfilters(List<QFilter> qFilters, Long orgId) {

        long currentUserId = UserServiceHelper.getCurrentUserId();

        int roleType = FaManageAssetsUtils.getRoleType(orgId, currentUserId);
        if (roleType == 1) {
            qFilters.addAll(getCommonFilters());
        } else {
            List<Object> managedIds = FaManageAssetsUtils.getLatestManageAssetIds(orgId, currentUserId);
            // Above getMaxSize the id list is emptied and a tip is shown, so the "in" condition is
            // built from an empty list. For example, 100,001 ids are cleared, while exactly
            // 100,000 pass.
            if (managedIds.size() > getMaxSize()) {
                managedIds.clear();
                String msg = ResManager.loadKDString("管理员设置中分录上的管理员暂不支持一次性查询十万以上的资产。", "FapAssetListPlugin_7", "fi-fa-formplugin");
                this.getView().showTipNotification(msg);
            }
            qFilters.add(new QFilter("id", "in", managedIds));
        }

    }

    /**
     * Unlike the person filters, these conditions do not restrict by user, storage or bill status.
     */
    private List<QFilter> getCommonFilters() {
        List<QFilter> qFilters = new ArrayList<>(2);
        // 不查清理数据
        qFilters.add(new QFilter("isbak", "=", "0"));

        // 排除逻辑删除数据
        qFilters.add(new QFilter("bizstatus", "!=", "DELETE"));
        return qFilters;
    }

    private int getMaxSize() {
        return 100000;
    }
}
