/*
 * Keeps one system status row per asset book for the fa app. Creation first looks for the row by
 * app, org and book, and only if none exists saves a new row that copies the book's org,
 * depreciation use and start period. Deletion removes rows through the same filter, so both calls
 * pick out the same row.
 */
package kd.fi.fa.business.dao.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.dao.IBdSystemStatusDao;
import kd.fi.fa.common.util.Fa;

/**
 * 系统状态ORM实现，实体 bd_systemstatus，以应用fa、组织、账簿标识一条状态。
 */
public class BdSystemStatusDaoOrmImpl implements IBdSystemStatusDao {

    private static final String ENTITY = "bd_systemstatus";
    private static final String APP = "fa";

    @Override
    public void createByAssetBook(DynamicObject assetBook) {
        // Makes creation idempotent: a second call for the same book saves nothing.
        if (QueryServiceHelper.exists(ENTITY, bookFilter(assetBook))) {
            return;
        }
        DynamicObject status = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        status.set("appnumber", APP);
        status.set("org", assetBook.get("org"));
        status.set("bookid", assetBook.getPkValue());
        status.set("depreuse", assetBook.get("depreuse"));
        status.set("startperiod", assetBook.get("startperiod"));
        // A row is created only when initialisation finishes, so it is marked finished from the
        // start.
        status.set("isfinishinit", Boolean.TRUE);
        SaveServiceHelper.save(new DynamicObject[]{status});
    }

    @Override
    public void deleteByAssetBook(DynamicObject assetBook) {
        DeleteServiceHelper.delete(ENTITY, bookFilter(assetBook));
    }

    private QFilter[] bookFilter(DynamicObject assetBook) {
        // The org is matched through its id path, and bookid through the book's primary key.
        return new QFilter[]{new QFilter("appnumber", "=", APP),
                new QFilter("org", "=", assetBook.get(Fa.id("org"))),
                new QFilter("bookid", "=", assetBook.getPkValue())};
    }
}
