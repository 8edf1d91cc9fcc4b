/*
 * Drives a manager home widget with three tabbed lists of the current user's managed assets in the
 * selected asset unit: overdue financial cards, cards close to overdue under the user's warning
 * setting, and open clearing bills. afterCreateNewData highlights the overdue button, then loads
 * the managed asset ids and the default depreciation use. It fills each entry through
 * initEntryModel, which also writes the row count and its ratio to the managed asset count.
 * Clicking a tab button recolors the button borders and switches the tab. The warning setting
 * button opens fap_warn_setting modally for the unit chosen on the parent page, and closing that
 * form rebuilds the widget's data.
 */
package kd.fi.fa.formplugin.myasset.widget;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fa.business.utils.fap.FaManageAssetsUtils;
import kd.fi.fa.business.utils.fap.FapManagerHomeUtil;

/**
 * desc: 主管的主页-逾期/即将逾期/待清理资产
 */
public class FapOverdueWidgetPlugin extends AbstractFormPlugin {
    /**
     * Holds the border color setBtn applies to the selected button, keyed by button key.
     */
    private static final Map<String, String> colorMap = new HashMap<>(4);

    /**
     * Maps each button key to the tab that switchTab activates.
     */
    private static final Map<String, String> tabMap = new HashMap<>(4);

    /**
     * Column keys for overdueentry. Position i of each value array built in setOverdueEntry goes
     * to the i-th key here, so the two orders must match.
     */
    private static final List<String> overdueEntryFields = new ArrayList<>(5);

    /**
     * Column keys for clearingentry, in the same order as the three-element arrays in
     * setClearingEntry.
     */
    private static final List<String> clearingEntryFields = new ArrayList<>(3);

    /**
     * Column keys for overduingentry, matching entryValue positions 0 to 4 in setOverduingEntry.
     */
    private static final List<String> overDueingEntryFields = new ArrayList<>(5);

    private static final String BTN_OVERDUE = "overduebtn",
            BTN_OVERDUING = "overduingbtn",
            BTN_CLEARING = "clearingbtn",
            BTN_WARNSETTING = "noticesetting";


    /**
     * setBtn walks only these three keys, so the warning setting button is never restyled.
     */
    private static final String[] BTN_KEYS = {
            BTN_OVERDUE, BTN_OVERDUING, BTN_CLEARING
    };

    static {
        colorMap.put(BTN_OVERDUE, "#F0262D");
        colorMap.put(BTN_OVERDUING, "#FF8F0F");
        colorMap.put(BTN_CLEARING, "#2068ED");

        tabMap.put(BTN_OVERDUE, "overdueap");
        tabMap.put(BTN_OVERDUING, "overduingap");
        tabMap.put(BTN_CLEARING, "clearingap");

        // Index 0 is the real card and 1 the financial card, 2 the remaining amount, 5 the base
        // currency and 7 the preset residual value.
        overdueEntryFields.add("o_realcard");
        overdueEntryFields.add("o_fincard");
        overdueEntryFields.add("o_remain");
        overdueEntryFields.add("o_depredamount");
        overdueEntryFields.add("o_preusingamount");
        overdueEntryFields.add("o_basecurrency");
        overdueEntryFields.add("o_netamount");
        overdueEntryFields.add("o_preresidualval");

        clearingEntryFields.add("c_realcard");
        clearingEntryFields.add("c_clearqty");
        clearingEntryFields.add("c_unit");

        overDueingEntryFields.add("i_realcard");
        overDueingEntryFields.add("i_fincard");
        overDueingEntryFields.add("i_remain");
        overDueingEntryFields.add("i_depredamount");
        overDueingEntryFields.add("i_preusingamount");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers click handling for the three tab buttons and the warning setting button.
        this.addClickListeners(BTN_OVERDUE, BTN_OVERDUING, BTN_CLEARING, BTN_WARNSETTING);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // A click whose source is a Container is treated as a tab button: its border is
        // highlighted and the matching tab is shown.
        if (source instanceof Container) {
            this.setBtn(key);
            this.switchTab(key);
        } else if (BTN_WARNSETTING.equals(key)) {
            // The asset unit is read from the parent page's m_assetunit field, not from this
            // widget's model.
            IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
            DynamicObject assetUnit = (DynamicObject) parentView.getModel().getValue("m_assetunit");
            if (assetUnit != null) {
                Long assetUnitId = assetUnit.getLong("id");
                // Looks up the setting the current user created for this unit. If one exists, its
                // id is set so the form opens that record; otherwise the form opens blank.
                QFilter qFilter = new QFilter("org", "=", assetUnitId);
                qFilter.and("creator", "=", UserServiceHelper.getCurrentUserId());
                DynamicObject setting = BusinessDataServiceHelper.loadSingle("fap_warn_setting", qFilter.toArray());
                BillShowParameter parameter = new BillShowParameter();
                if (setting != null)
                    parameter.setPkId(setting.getLong("id"));
                parameter.setFormId("fap_warn_setting");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCustomParam("assetunitid", assetUnitId);
                // The action id "fap_warn_setting" is the value closedCallBack checks for.
                parameter.setCloseCallBack(new CloseCallBack(this, "fap_warn_setting"));
                this.getView().showForm(parameter);
            } else {
                String msg = ResManager.loadKDString("请先选择资产组织。", "FapOverdueWidgetPlugin_1", "fi-fa-formplugin");
                this.getView().showTipNotification(msg);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if ("fap_warn_setting".equals(evt.getActionId())) {
            // Recreates the model data and refreshes the view, so the entries are rebuilt with the
            // setting the user just closed.
            this.getModel().createNewData();
            this.getView().updateView();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The overdue button is highlighted on every data creation, but the tab itself is not
        // switched here.
        this.setBtn(BTN_OVERDUE);
        // 获取资产单元ID
        Long assetUnitId = FapManagerHomeUtil.getAssetUnitId(this.getView());
        // 获取最新负责人在本资产单元下的所有的管理资产ID
        List<Object> latestManageAssetIds = FaManageAssetsUtils.getLatestManageAssetIds(assetUnitId, UserServiceHelper.getCurrentUserId());
        // With a zero unit id, no entry is filled and the count and ratio fields keep their
        // defaults.
        if (assetUnitId != 0) {
            QFilter depreuseQFilter = new QFilter("default", "=", "1");
            // Fetches the depreciation use marked default. If none is found, depreuse is null and
            // the queries below skip the depreuse filter.
            DynamicObject depreuse = QueryServiceHelper.queryOne("fa_depreuse", "id",
                    depreuseQFilter.toArray());

            this.setClearingEntry(latestManageAssetIds, depreuse);
            this.setOverdueEntry(latestManageAssetIds, depreuse);
            this.setOverduingEntry(assetUnitId, latestManageAssetIds, depreuse);
        }
    }

    /**
     * 设置逾期的分录
     */
    private void setOverdueEntry(List<Object> manageAssetIds, DynamicObject depreuse) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Nothing is filled when the id list is empty or holds 500000 or more ids. The non-empty
        // check also keeps sum above zero for the ratio in initEntryModel.
        if (!manageAssetIds.isEmpty() && manageAssetIds.size() < 500000) {
            QFilter qFilter = new QFilter("endperiod", "=", 99999999999L);
            qFilter.and("clearperiod", "=", 0L);
            qFilter.and("originaldata", "=", "0");
            qFilter.and("billstatus", "=", "C");
            if (depreuse != null) {
                qFilter.and("depreuse", "=", depreuse.getLong("id"));
            }
            // A card is overdue when accumulated depreciation has reached the preset usable
            // amount, or when net value has fallen to the preset residual value. For example,
            // depredamount 60 and preusingamount 60 qualifies.
            qFilter.and(QFilter.of("depredamount >= preusingamount").or(QFilter.of("netamount <= preresidualval")));
            qFilter.and("realcardmasterid", "in", manageAssetIds);
            String selectFields = "id,realcardmasterid,depredamount,preusingamount,basecurrency,netamount,preresidualval";
            DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", selectFields,
                    qFilter.toArray());

            List<Object[]> values = new ArrayList<>(finCards.size());
            for (DynamicObject finCard : finCards) {
                Object[] value = new Object[8];
                value[0] = finCard.getLong("realcardmasterid");
                value[1] = finCard.getLong("id");
                // The remaining amount can be zero or negative here. For example, preusingamount
                // 60 minus depredamount 62 gives -2.
                value[2] = finCard.getBigDecimal("preusingamount")
                        .subtract(finCard.getBigDecimal("depredamount"));
                value[3] = finCard.getBigDecimal("depredamount");
                value[4] = finCard.getBigDecimal("preusingamount");
                value[5] = finCard.getLong("basecurrency");
                value[6] = finCard.getBigDecimal("netamount");
                value[7] = finCard.getBigDecimal("preresidualval");
                values.add(value);
            }
            this.initEntryModel(model, overdueEntryFields, values, manageAssetIds.size(), "overdueentry", "overduecnt", "overduepercent");
        }
    }

    /**
     * 设置即将逾期的分录
     */
    private void setOverduingEntry(Long assetUnitId, List<Object> manageAssetIds, DynamicObject depreuse) {
        new QFilter("default", "=", "1");

        // The user's own warning setting for this unit supplies the per-category thresholds.
        QFilter roleQFilter = new QFilter("org", "=", assetUnitId);
        roleQFilter.and("org", "=", assetUnitId);
        roleQFilter.and("creator", "=", UserServiceHelper.getCurrentUserId());
        DynamicObject setting = BusinessDataServiceHelper.loadSingle("fap_warn_setting", roleQFilter.toArray());
        // With no setting, or a setting with no rows, the method returns before initEntryModel
        // runs. The overduing entry and its count stay unset.
        if (setting == null) {
            return;
        }
        DynamicObjectCollection entry = setting.getDynamicObjectCollection("entryentity");
        if (entry.isEmpty())
            return;


        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        if (!manageAssetIds.isEmpty() && manageAssetIds.size() < 500000) {
            // Uses the same card filters as the overdue query, except the overdue amount
            // condition.
            QFilter qFilter = new QFilter("endperiod", "=", 99999999999L);
            qFilter.and("clearperiod", "=", 0L);
            qFilter.and("originaldata", "=", "0");
            qFilter.and("realcardmasterid", "in", manageAssetIds);
            qFilter.and("billstatus", "=", "C");

            if (depreuse != null) {
                qFilter.and("depreuse", "=", depreuse.getLong("id"));
            }

            String selectFields = "id,realcardmasterid,depredamount,preusingamount,assetcat";
            DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", selectFields,
                    qFilter.toArray());

            List<Object[]> values = new ArrayList<>(finCards.size());

            // Keyed by asset category id. If two rows name the same category, the later row's
            // condition and value replace the earlier ones.
            Map<Long, String> assetcatConditionMap = new HashMap<>(entry.size());
            Map<Long, Integer> assetcatValueMap = new HashMap<>(entry.size());
            for ( DynamicObject row : entry) {
                DynamicObject assetcat = row.getDynamicObject("assetcategory");
                // Rows without a category set contribute no threshold.
                if (assetcat == null)
                    continue;
                assetcatConditionMap.put(assetcat.getLong("id"), row.getString("condition"));
                assetcatValueMap.put(assetcat.getLong("id"), row.getInt("value"));
            }

            for (DynamicObject finCard : finCards) {
                BigDecimal remain = finCard.getBigDecimal("preusingamount")
                        .subtract(finCard.getBigDecimal("depredamount"));

                long assetcatId = finCard.getLong("assetcat");
                // Cards whose category has no threshold row are skipped. The others are kept only
                // when handle approves their remaining amount.
                if (null == assetcatValueMap.get(assetcatId) ||
                        !handle(remain, assetcatValueMap.get(assetcatId), assetcatConditionMap.get(assetcatId)))
                    continue;
                Object[] entryValue = new Object[5];
                entryValue[0] = finCard.getLong("realcardmasterid");
                entryValue[1] = finCard.getLong("id");
                entryValue[2] = remain;
                entryValue[3] = finCard.getBigDecimal("depredamount");
                entryValue[4] = finCard.getBigDecimal("preusingamount");
                values.add(entryValue);
            }
            this.initEntryModel(model, overDueingEntryFields, values, manageAssetIds.size(), "overduingentry", "overdueingcnt", "overingpercent");
        }
    }

    /**
     * Compares remain with value using the operator string. For example, remain 5, value 6 and "<"
     * gives compareTo -1, which returns true.
     */
    private boolean handle(BigDecimal remain, int value, String condition) {
        int result = remain.compareTo(BigDecimal.valueOf(value));
        if (">".equals(condition) && result > 0)
            return true;
        else if (">=".equals(condition) && result >= 0)
            return true;
        else if ("<".equals(condition) && result < 0)
            return true;
        else if ("<=".equals(condition) && result <= 0)
            return true;
        else if ("=".equals(condition) && result ==0)
            return true;
        else if ("<>".equals(condition) && result != 0)
            return true;
        // An operator outside the six listed, or a null one, never matches.
        return false;
    }

    /**
     * 设置待清理的分录
     */
    private void setClearingEntry(List<Object> manageAssetIds, DynamicObject depreuse) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        if (!manageAssetIds.isEmpty() && manageAssetIds.size() < 500000) {
            // Selects bills with a detail entry for a managed card and bill status A or B. A bill
            // with several matching details yields several rows.
            QFilter qFilter = new QFilter("detail_entry.realcard",
                    "in", manageAssetIds);
            qFilter.and("billstatus", "in", new String[]{
                    "A",
                    "B"});

            if (depreuse != null) {
                qFilter.and("detail_entry.depreuse", "=", depreuse.getLong("id"));
            }

            // The aliases realcard, qty and unit are the names read back in the loop below.
            String selectFields = "id,detail_entry.realcard realcard,detail_entry.clearqty qty,detail_entry.measureunit unit";
            DynamicObjectCollection bills = QueryServiceHelper.query("fa_clearbill", selectFields,
                    qFilter.toArray());

            List<Object[]> values = new ArrayList<>(bills.size());
            for (DynamicObject bill : bills) {
                Object[] value = new Object[3];
                value[0] = bill.get("realcard");
                value[1] = bill.get("qty");
                value[2] = bill.get("unit");
                values.add(value);
            }
            this.initEntryModel(model, clearingEntryFields, values, manageAssetIds.size(), "clearingentry", "clearingcnt", "clearingpercent");
        }
    }

    /**
     * 根据fields和values集合，覆盖的设置分录数据
     */
    private void initEntryModel(AbstractFormDataModel model, List<String> fields, List<Object[]> values,
                                int sum, String entryName, String cntKey, String percentKey) {
        // The fields are added in list order, and setter.addRow maps each array position to the
        // field at that position.
        TableValueSetter setter = new TableValueSetter();
        for (String field : fields) {
            setter.addField(field);
        }
        // 覆盖设置
        model.beginInit();
        for (Object[] value : values) {
            setter.addRow(value);
        }
        // cnt counts the rows. For clearing bills these are detail rows, not distinct assets.
        int cnt = values.size();
        this.getModel().setValue(cntKey, cnt);
        // Stored as a fraction, not a percentage. For example, 3 rows out of 12 managed ids gives
        // 0.25. Callers only get here when sum is above zero.
        this.getModel().setValue(percentKey, (float) cnt / sum);
        model.batchCreateNewEntryRow(entryName, setter);
        model.endInit();
    }

    private void setBtn(String key) {
        // The selected key gets a 1px solid border in its color on all four sides, and every other
        // tab button's border is cleared. A key outside BTN_KEYS leaves all three cleared.
        for (String curKey : BTN_KEYS) {
            if (curKey.equals(key)) {
                String color = colorMap.get(key);
                Map<String, Object> border = new HashMap<>(4);
                border.put("l", "1px_solid_" + color);
                border.put("r", "1px_solid_" + color);
                border.put("t", "1px_solid_" + color);
                border.put("b", "1px_solid_" + color);
                Map<String, Object> style = new HashMap<>(1);
                style.put("b", border);
                Map<String, Object> config = new HashMap<>(1);
                config.put("s", style);
                this.getView().updateControlMetadata(key, config);
            } else {
                Map<String, Object> border = new HashMap<>(4);
                border.put("l", "");
                border.put("r", "");
                border.put("t", "");
                border.put("b", "");
                Map<String, Object> style = new HashMap<>(1);
                style.put("b", border);
                Map<String, Object> config = new HashMap<>(1);
                config.put("s", style);
                this.getView().updateControlMetadata(curKey, config);
            }
        }
    }

    private void switchTab(String key) {
        // The button key is translated through tabMap to the tab to activate.
        Tab tab = this.getControl("tabap");
        tab.activeTab(tabMap.get(key));
    }
}
