/*
 * Immutable record of one changed field on a card, identified by its real card id, financial card
 * id and field name. equals and hashCode use all three, so a hash set holds each combination once.
 * A null field name is allowed and equals another null.
 */
package kd.fi.fa.opplugin.changebill.dto;

import java.util.Objects;

/**
 * 变更单上一张卡片的一个变更字段：按实物卡片、财务卡片、字段比较相等
 */
public class ChangeInfo {

    private final long realCardId;
    private final long finCardId;
    private final String field;

    public ChangeInfo(long realCardId, long finCardId, String field) {
        this.realCardId = realCardId;
        this.finCardId = finCardId;
        this.field = field;
    }

    public long getRealCardId() {
        return realCardId;
    }

    public long getFinCardId() {
        return finCardId;
    }

    public String getField() {
        return field;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChangeInfo)) {
            return false;
        }
        ChangeInfo that = (ChangeInfo) o;
        return realCardId == that.realCardId && finCardId == that.finCardId && Objects.equals(field, that.field);
    }

    @Override
    public int hashCode() {
        return Objects.hash(realCardId, finCardId, field);
    }
}
