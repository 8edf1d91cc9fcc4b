/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;

/**
 * Base data an org may use: that created by the org itself or by one of its superiors, or with no
 * create org ("createorg").
 */
public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        List<Long> orgs = new ArrayList<>();
        orgs.add(orgId);
        return getBaseDataFilter(entityNumber, orgs);
    }

    public static QFilter getBaseDataFilter(String entityNumber, List<Long> orgIds) {
        return getBaseDataFilter(entityNumber, orgIds, Boolean.FALSE);
    }

    public static QFilter getBaseDataFilter(String entityNumber, List<Long> orgIds, Boolean ignored) {
        Set<Long> orgs = new LinkedHashSet<>();
        for (Long org : orgIds) {
            if (org != null) {
                orgs.add(org);
                orgs.addAll(OrgServiceHelper.getSuperiorOrgs(org));
            }
        }
        return new QFilter("createorg", "in", new ArrayList<>(orgs)).or(new QFilter("createorg", "is null"));
    }

    public static DynamicObjectCollection queryBaseData(String entityNumber, Long orgId, QFilter filter, String selectFields) {
        QFilter f = getBaseDataFilter(entityNumber, orgId);
        return QueryServiceHelper.query(entityNumber, selectFields, filter == null ? f.toArray() : new QFilter[]{f, filter});
    }

    /**
     * The rate of the exchange table (bd_exrate_tree rows: exctable, orgcur = source currency,
     * cur = target currency, effectdate, excval) in effect on the date; 1 between equal
     * currencies; null when none is set.
     */
    public static BigDecimal getExchangeRate(Long exchangeTableId, Long sourceCurrencyId, Long targetCurrencyId, Date date) {
        if (sourceCurrencyId != null && sourceCurrencyId.equals(targetCurrencyId)) {
            return BigDecimal.ONE;
        }
        DynamicObject[] rates = BusinessDataServiceHelper.load("bd_exrate_tree", "id,exctable,orgcur,cur,effectdate,excval",
                new QFilter[]{new QFilter("exctable", "=", exchangeTableId), new QFilter("orgcur", "=", sourceCurrencyId),
                        new QFilter("cur", "=", targetCurrencyId), new QFilter("effectdate", "<=", date)}, "effectdate desc", 1);
        return rates.length == 0 ? null : rates[0].getBigDecimal("excval");
    }
}
