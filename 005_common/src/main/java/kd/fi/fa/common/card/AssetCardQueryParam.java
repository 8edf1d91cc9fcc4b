/*
 * Carries the inputs of a card query as a mutable bean: an org id, a depreciation-use id, a period
 * type, start and end periods held as loaded DynamicObject rows, two flags for cleared and
 * unaudited cards, the field names to return and extra QFilter conditions. Callers fill it through
 * the setters before passing it on. Each getter returns the stored object itself, so changes a
 * caller makes to the returned set or list show up in the bean.
 */
package kd.fi.fa.common.card;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 卡片查询接口入参：组织、折旧用途、期间范围与附加条件。
 */
public class AssetCardQueryParam {

    private Long orgId;
    private Long depreUseId;
    private Long periodType;
    private DynamicObject startPeriod;
    private DynamicObject endPeriod;
    /**
     * Both flags are false until a setter changes them.
     */
    private boolean includeClearCard;
    private boolean includeUnAudit;
    /**
     * Starts as an empty set, so getFields never returns null unless setFields is given null.
     * otherFilters has no such default and stays null until it is set.
     */
    private Set<String> fields = new HashSet<>();
    private List<QFilter> otherFilters;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getDepreUseId() {
        return depreUseId;
    }

    public void setDepreUseId(Long depreUseId) {
        this.depreUseId = depreUseId;
    }

    public Long getPeriodType() {
        return periodType;
    }

    public void setPeriodType(Long periodType) {
        this.periodType = periodType;
    }

    public DynamicObject getStartPeriod() {
        return startPeriod;
    }

    public void setStartPeriod(DynamicObject startPeriod) {
        this.startPeriod = startPeriod;
    }

    public DynamicObject getEndPeriod() {
        return endPeriod;
    }

    public void setEndPeriod(DynamicObject endPeriod) {
        this.endPeriod = endPeriod;
    }

    public boolean isIncludeClearCard() {
        return includeClearCard;
    }

    public void setIncludeClearCard(boolean includeClearCard) {
        this.includeClearCard = includeClearCard;
    }

    public boolean isIncludeUnAudit() {
        return includeUnAudit;
    }

    public void setIncludeUnAudit(boolean includeUnAudit) {
        this.includeUnAudit = includeUnAudit;
    }

    public Set<String> getFields() {
        return fields;
    }

    public void setFields(Set<String> fields) {
        this.fields = fields;
    }

    public List<QFilter> getOtherFilters() {
        return otherFilters;
    }

    public void setOtherFilters(List<QFilter> otherFilters) {
        this.otherFilters = otherFilters;
    }
}
