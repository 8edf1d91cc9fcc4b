/*
 * Immutable pair naming a bill that holds business control over a card; matches compares it with
 * the source id and entity name stored on a control row.
 */
package kd.fi.fa.business.utils;

/**
 * 卡片业务管控的来源单据：单据主键与实体标识；0 与 "NOENTITYNAME" 表示无单据管控
 */
public class FaBizCtrSource {
    private final Long sourceId;
    private final String sourceEntityName;

    public FaBizCtrSource(Long sourceId, String sourceEntityName) {
        this.sourceId = sourceId;
        this.sourceEntityName = sourceEntityName;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public String getSourceEntityName() {
        return sourceEntityName;
    }

    /**
     * 卡片当前的管控单据是否就是本来源
     */
    public boolean matches(long ctrSourceId, String ctrEntityName) {
        // A null source id never matches; the id comparison unboxes to long, so equal values match
        // even when they are different Long objects.
        return sourceId != null && sourceId == ctrSourceId && sourceEntityName.equals(ctrEntityName);
    }
}
