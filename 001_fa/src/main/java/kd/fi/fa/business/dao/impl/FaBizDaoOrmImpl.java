/*
 * Reads the real card ids on the entry rows of a saved business bill. The card field path is given
 * at construction, so one class serves bills whose entries have different names.
 */
package kd.fi.fa.business.dao.impl;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务单据 ORM 实现：按单据查询分录上的实物卡片
 */
public class FaBizDaoOrmImpl extends FaDaoOrmImpl {

    private final String cardField;

    /**
     * @param cardField 分录上实物卡片的字段路径，如 detail_entry.realcard
     */
    public FaBizDaoOrmImpl(String entityName, String cardField) {
        super(entityName);
        this.cardField = cardField;
    }

    /**
     * 已保存单据分录上的实物卡片ID
     */
    public Object[] queryRealCardByPK(Object pk) {
        Set<Object> cardIds = new LinkedHashSet<>();
        // The path is aliased as realcard, so reading the row does not depend on the entry name;
        // one row comes back per entry.
        for (DynamicObject row : QueryServiceHelper.query(entityName, cardField + " realcard",
                new QFilter[]{new QFilter("id", "=", pk)})) {
            Object cardId = row.get("realcard");
            // An empty reference comes back as null or zero and is skipped. The linked set drops
            // repeated cards and keeps entry order.
            if (cardId != null && !"0".equals(cardId.toString())) {
                cardIds.add(cardId);
            }
        }
        return cardIds.toArray();
    }
}
