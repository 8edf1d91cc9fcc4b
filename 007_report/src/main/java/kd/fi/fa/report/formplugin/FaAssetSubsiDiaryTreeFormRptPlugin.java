/*
 * Sets up the advanced filter grid of a report form over fa_card_fin fields and narrows the F7
 * choices shown in it. initialize fills the grid's field list, choosing a short set when the
 * model's entity is fa_rpt_card_tree and a longer one otherwise, then appends field keys passed in
 * the form's custom parameters. registerListener hooks beforeDeptSelect, which adds a permission
 * rule to the head-use department picker and limits the category and asset-name pickers by the
 * organizations selected in q_org.
 */
package kd.fi.fa.report.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.report.util.FaReportUtils;

/**
 * @Description 分类卡片明细表弹出表单插件
 */
public class FaAssetSubsiDiaryTreeFormRptPlugin extends AbstractReportFormPlugin {

    // 是否为卡片明细表
    private boolean isTreeReport(){
        String entityName = this.getModel().getDataEntityType().getName();
        if("fa_rpt_card_tree".equals(entityName)){
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    @Override
    public void initialize() {
        super.initialize();
        FilterGrid filterGrid = this.getControl("filtergridap");
        // The field keys set afterwards, such as assetcat.name and realcard.assetname, are
        // property paths on this entity.
        filterGrid.setEntityNumber("fa_card_fin");
        this.setAdvancedFilterFields(filterGrid);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterGrid filterGrid = this.getControl("filtergridap");
        filterGrid.addBeforeF7SelectListener(evt -> beforeDeptSelect(evt));
    }

    private void beforeDeptSelect(BeforeFilterF7SelectEvent evt) {
        List<QFilter> filters = evt.getQfilters();
        IDataModel iDataModel = this.getModel();
        // Read for every picker but used only by the category and asset-name branches; each
        // entry's fbasedataid_id is a selected organization id.
        DynamicObjectCollection org = (DynamicObjectCollection) iDataModel.getValue("q_org");
        if (evt.getFieldName().equals("realcard.headusedept.name")){
            // 控制第一归属权
            QFilter headUseDeptQFilter = PermissionServiceHelper.getDataRuleForBdProp(ContextUtil.getUserId(), "fa", "fa_card_real", "headusedept");
            if (headUseDeptQFilter != null) {
                filters.add(headUseDeptQFilter);
            }
        } else if (evt.getFieldName().equals("assetcat.name")) {
            // 过滤组织对应资产类别
            List<Long> orgIds = org.stream().map(v -> v.getLong("fbasedataid_id")).collect(Collectors.toList());
            filters.add(FaReportUtils.getAssetCateFilter(orgIds));
        } else if ("realcard.assetname".equals(evt.getFieldName())) {
            List<Long> orgIds = org.stream().map(v -> v.getLong("fbasedataid_id")).collect(Collectors.toList());
            // Asset-name choices are limited to cards whose org is one of the selected
            // organizations; with nothing selected the id list is empty.
            filters.add(new QFilter("org", "in", orgIds));
        }
    }

    // 添加到高级过滤面板中
    private void setAdvancedFilterFields(FilterGrid filterGrid) {
        // 高级过滤面板设置
        Set<String> filterFiledSet = new HashSet(16);
        filterFiledSet.add("assetcat.applytype"); //  会计应用
        if(isTreeReport()){
            filterFiledSet.add("assetcat.name");
            filterFiledSet.add("realcard.headusedept.name");
            filterFiledSet.add("realcard.sourceflag");
            filterFiledSet.add("realcard.usestatus.name");
        } else {
            filterFiledSet.add("assetcat.name");
            filterFiledSet.add("number");
            filterFiledSet.add("realcard.assetname");
            filterFiledSet.add("realcard.originmethod.name");
            filterFiledSet.add("realcard.supplier.name");
            filterFiledSet.add("realcard.storeplace.name");
            filterFiledSet.add("realcard.usestatus.name");
            filterFiledSet.add("realcard.headusedept.name");
            filterFiledSet.add("realcard.mgtdept.name");
            filterFiledSet.add("realcard.headuseperson.name");
            filterFiledSet.add("depremethod.name");
            filterFiledSet.add("realcard.sourceflag");
        }

        // 追加页面参数中指定的过滤字段
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String keyLike = "filtergridap";
        Set<String> mapValueSet = getMapValueSetByLikeKey(customParams, keyLike);
        if(mapValueSet.size() > 0){
            for(String value : mapValueSet){
                // Each matching value is a comma-separated list, e.g. "number, realcard.assetname"
                // adds number and realcard.assetname after trimming.
                Arrays.stream(value.split(",")).forEach(v -> filterFiledSet.add(v.trim()));
            }
        }
        filterGrid.setFilterFieldKeys(new ArrayList<>(filterFiledSet));
    }

    /**
     * @param  map,值为字符串的Map
     * @param  keyLike,key匹配的字符串
     * @return set,返回一个Set
     * @Description 获取Map中某一部分Key对应的Value
     */
    private Set<String> getMapValueSetByLikeKey(Map<String,Object> map,String keyLike){
        // Null or empty parameters give an immutable empty set, so nothing is appended.
        if(map == null || map.isEmpty()){
            return Collections.emptySet();
        }
        // 防止重复数据
        Set<String> set = new HashSet<>();
        Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<String, Object> entity = iterator.next();
            // Substring match: keyLike "filtergridap" also selects a key such as
            // "filtergridap_extra". Matching values must be strings for the cast to succeed.
            if(entity.getKey().contains(keyLike))
                set.add((String)entity.getValue());
        }
        return set;
    }
}
