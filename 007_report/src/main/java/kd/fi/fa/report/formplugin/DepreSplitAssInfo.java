/*
 * Holds one set of split dimensions as three parallel lists indexed by the order in which
 * dimensions are added. The lists are filled either from a split setting row, with a department
 * name and percent, or from a split schema, with the card field each value is read from. Setting
 * adds also record the key in headAssEntity; schema adds record the value field instead.
 */
package kd.fi.fa.report.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 折旧分摊的一组维度信息：拆分设置的一行（使用部门、比例、各维度数据），或拆分方案的维度（取卡片字段值）。
 * 维度按加入顺序编号，基础资料与辅助资料按序号区分。
 */
public class DepreSplitAssInfo {

    private String orgDutyName;
    private BigDecimal percent = BigDecimal.ZERO;
    private String msg;
    /** 维度实体编码（基础资料）或辅助资料分组id */
    private final List<String> bizNum = new ArrayList<>();
    /**
     * Data id of the dimension at the same index; 0 for schema auxiliary dimensions.
     */
    private final List<Long> bizDataId = new ArrayList<>();
    private final List<Boolean> baseData = new ArrayList<>();
    /** 方案维度在卡片上的取值字段，与维度序号对应 */
    private final List<String> schemaAssValueField = new ArrayList<>();
    /** 拆分设置中出现的维度 */
    private final Set<String> headAssEntity = new HashSet<>();

    /**
     * A repeated key collapses in the set, while the lists still grow by one.
     */
    public void addBaseDataInfo(String bizNum, Long dataId) {
        add(bizNum, dataId, true);
        headAssEntity.add(bizNum);
    }

    public void addAsstData(String asstGroupId, Long dataId) {
        add(asstGroupId, dataId, false);
        headAssEntity.add(asstGroupId);
    }

    public void addSchemaBaseDataInfo(String bizNum, Long dataId, String valueField) {
        add(bizNum, dataId, true);
        schemaAssValueField.add(valueField);
    }

    /**
     * Schema auxiliary values are read from the card, so the data id is stored as 0.
     */
    public void assSchemaAsstDataInfo(String asstGroupId, String valueField) {
        add(asstGroupId, 0L, false);
        schemaAssValueField.add(valueField);
    }

    /**
     * Appends to all three lists together, so one index addresses the same dimension in each.
     */
    private void add(String num, Long dataId, boolean isBaseData) {
        bizNum.add(num);
        bizDataId.add(dataId);
        baseData.add(isBaseData);
    }

    /**
     * The count of dimensions, which is also the index the next add receives.
     */
    public int getDataIndex() {
        return bizNum.size();
    }

    public boolean isBaseDataByIndex(int index) {
        return baseData.get(index);
    }

    /**
     * Getters return the live lists, so changes made through them alter this object.
     */
    public List<String> getBizNum() {
        return bizNum;
    }

    public List<Long> getBizDataId() {
        return bizDataId;
    }

    public List<String> getSchemaAssValueField() {
        return schemaAssValueField;
    }

    public Set<String> getHeadAssEntity() {
        return headAssEntity;
    }

    public String getOrgDutyName() {
        return orgDutyName;
    }

    public void setOrgDutyName(String orgDutyName) {
        this.orgDutyName = orgDutyName;
    }

    public BigDecimal getPercent() {
        return percent;
    }

    public void setPercent(BigDecimal percent) {
        this.percent = percent;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
