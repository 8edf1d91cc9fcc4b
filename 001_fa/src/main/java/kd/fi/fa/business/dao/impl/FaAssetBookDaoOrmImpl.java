/*
 * Reads and updates asset books (entity fa_assetbook) through the inherited ORM helper. It finds
 * an organisation's main book, a book's current period, currency and organisation, and the
 * depreciation-policy entries of its depresystem. Policy lookups go through two per-instance
 * HashMaps, from book id to policy id and from policy id to entry collection, so one instance
 * keeps returning what it loaded first. Main-book lookups throw a KDBizException when an
 * organisation has none, and the current period is written with raw SQL instead of the ORM.
 */
package kd.fi.fa.business.dao.impl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.busypluginswitch.FinSwitchConstants;
import kd.fi.fa.business.constants.PCSubStatusEnum;
import kd.fi.fa.business.dao.IFaAssetBookDao;
import kd.fi.fa.business.dao.factory.AssetPolicyDaoFactory;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.common.util.Fa;

/**
 * @Description 帐簿Dao对象ORM实现
 */
public class FaAssetBookDaoOrmImpl extends FaBaseDaoOrmImpl implements IFaAssetBookDao {

    /**
     * Value that the ismainbook column is compared with in both main-book filters.
     */
    private static final String TAB_ENABLE = "1";

    private static final String ALGO = "kd.fi.fa.business.dao.impl.FaAssetBookDaoOrmImpl";

    /**
     * Maps a policy id to its assetpolicy_entry collection. Nothing in this class removes entries,
     * so the cache lives as long as the DAO instance.
     */
    private Map<Object, DynamicObjectCollection> depresystemCache = new HashMap<Object, DynamicObjectCollection>();

    /**
     *  key:BookId value:assetPolicyId
     */
    private Map<Object, Object> bookIdAndassetPolicyId = new HashMap<Object, Object>();

    public FaAssetBookDaoOrmImpl() {
        super("fa_assetbook");
    }

    /**
     * Resolves the org's main book, which throws if there is none, and reads its current period.
     * It then passes the book's org id, depreciation-use id and that period id to
     * FaDepreUtil.hasVoucher, with true as the last flag.
     */
    @Override
    public boolean isExistDepredMainBook(Object orgPK) {

        DynamicObject mainBook = queryMainBookByOrg(orgPK);
        DynamicObject currentPeriod = queryCurrentPeriodByBook(mainBook.getPkValue());
        boolean hasDepreVouchered = FaDepreUtil.hasVoucher(mainBook.getLong(Fa.id("org")),
            mainBook.getLong(Fa.id("depreuse")), (Long)currentPeriod.getPkValue(), true);
        return hasDepreVouchered;
    }

    private boolean hasDepreVouchered(DynamicObject[] depreObjs) {
        return false;
    }

    /**
     * Returns the first main book, with no ordering, and throws on a null or empty result. Callers
     * such as isExistDepredMainBook therefore never receive null from it.
     */
    @Override
    public DynamicObject queryMainBookByOrg(Object orgid) {
        DynamicObject[] dobjs = dao.query(getMainBookFilter(orgid));
        if (dobjs != null && dobjs.length > 0) {
            return dobjs[0];
        }
        throw new KDBizException(ResManager.loadKDString("组织数据异常，请重新设置主账簿", "FaAssetBookDaoOrmImpl_0",
            "fi-fa-business", new Object[0]));
    }

    /**
     * Unlike the main-book lookup, an empty array is returned as is. Only a null result throws,
     * and it reuses the main-book error message.
     */
    @Override
    public DynamicObject[] queryAllBookByOrg(Object orgid) {
        DynamicObject[] dobjs = dao.query(getAllBookFilter(orgid));
        if (dobjs != null) {
            return dobjs;
        }
        throw new KDBizException(ResManager.loadKDString("组织数据异常，请重新设置主账簿", "FaAssetBookDaoOrmImpl_0",
            "fi-fa-business", new Object[0]));
    }

    /**
     * Loads the card through a fresh card DAO and reads its org_Id. A card whose org has no main
     * book therefore ends in the same KDBizException.
     */
    @Override
    public DynamicObject queryMainBookByRealCard(Object realCardPK) {
        DynamicObject realCard = FaRealCardDaoFactory.getInstance().queryOne(realCardPK);
        return queryMainBookByOrg(realCard.get(id("org")));
    }

    /**
     * Loads the whole book by primary key to read one reference. The currency, org and period
     * getters below follow the same pattern.
     */
    @Override
    public DynamicObject queryCurrentPeriodByBook(Object pk) {
        return queryOne(pk).getDynamicObject("curperiod");
    }

    @Override
    public DynamicObject queryCurrencyByBook(Object pk) {
        return queryOne(pk).getDynamicObject("basecurrency");
    }

    @Override
    public Long getOrgFromBook(Object bookPk) {
        DynamicObject book = queryOne(bookPk);
        DynamicObject org = book.getDynamicObject("org");
        return (Long)org.getPkValue();
    }

    @Override
    public Long getPeriodFromBook(Object bookPk) {
        DynamicObject book = queryOne(bookPk);
        DynamicObject curPeriod = book.getDynamicObject("curperiod");
        return (Long)curPeriod.getPkValue();
    }

    @Override
    public DynamicObjectCollection queryAssetPolicyEntriesByBook(Object pk) {
        // A policy id cached as null looks the same as a miss, so a book without a depresystem is
        // looked up again on each call.
        Object assetPolicyId = null;
        if (bookIdAndassetPolicyId.get(pk) != null)
            assetPolicyId = bookIdAndassetPolicyId.get(pk);
        else {
            assetPolicyId = getAssetPolicyId(pk);
            bookIdAndassetPolicyId.put(pk, assetPolicyId);
        }

        // Books that share a policy share one cached collection, so changes a caller makes to it
        // are seen by later callers.
        if (depresystemCache.get(assetPolicyId) != null)
            return depresystemCache.get(assetPolicyId);
        DynamicObjectCollection assetPolicEntry =
            AssetPolicyDaoFactory.getInstance().queryOne(assetPolicyId).getDynamicObjectCollection("assetpolicy_entry");
        depresystemCache.put(assetPolicyId, assetPolicEntry);
        return assetPolicEntry;
    }

    /**
     * Skips both caches and reads the book again on every call.
     */
    @Override
    public BigDecimal queryNetResidualValRateByBookAndCat(Object pk, Object catPK) {
        Object assetPolicyId = getAssetPolicyId(pk);
        return AssetPolicyDaoFactory.getInstance().queryNetResidualValRateByBookAndCat(assetPolicyId, catPK);
    }

    private Object getAssetPolicyId(Object assetBookPk) {
        DynamicObject book = dao.queryOne(assetBookPk);
        return book.get("depresystem.id");
    }

    @Override
    public boolean updatePCSubStatus(Object pk, PCSubStatusEnum subStatus) {
        // Builds an object holding only id, pcStatus and pcSubStatus. pcStatus takes the name of
        // the parent status that the sub-status enum reports.
        DynamicObject dbobj = dao.generateDynamicObject(pk, comma("id", "pcStatus", "pcSubStatus"));
        dbobj.set("id", pk);
        dbobj.set("pcStatus", subStatus.getPcStatus().name());
        dbobj.set("pcSubStatus", subStatus.name());
        return dao.updateOne(dbobj);
    }

    private QFilter[] getMainBookFilter(Object orgPK) {
        return new QFilter[] {new QFilter(id("org"), "=", orgPK), new QFilter("ismainbook", "=", TAB_ENABLE)};
    }

    /**
     * Writes fCurrentPeriodId in t_fa_assetBook through the fa route. It returns nothing that
     * shows whether a row matched.
     */
    @Override
    public void updateCurrentPeriod(Object pk, Object periodPk) {
        String sql = "UPDATE t_fa_assetBook SET fCurrentPeriodId = ? WHERE fid = ?";

        DB.execute(DBRoute.of("fa"), sql, new Object[] {periodPk, pk});
    }

    /**
     * Fetches only id, org and depreuse for all the given orgs in one query and keys the result by
     * org id. If an org had two main books, the later row would replace the earlier one.
     */
    @Override
    public Map<Long, DynamicObject> queryMainBookByOrgIds(Set<Long> orgIds) {
        Map<Long, DynamicObject> results = new HashMap<>(16);

        QFilter[] filters = {new QFilter("org", "in", orgIds), new QFilter("ismainbook", "=", TAB_ENABLE)};
        String queryFields = Fa.comma(new String[] {"id", "org", "depreuse"});
        DynamicObjectCollection assetBooks = QueryServiceHelper.query("fa_assetbook", queryFields, filters);
        if (CollectionUtils.isEmpty(assetBooks)) {
            return results;
        }
        for (DynamicObject assetBook : assetBooks) {
            Long orgId = assetBook.getLong("org");
            results.put(orgId, assetBook);
        }
        return results;
    }

    /**
     * Selects every book of the org except those with status D and those whose tax-depreciation
     * switch field is true.
     */
    private QFilter[] getAllBookFilter(Object orgPK) {
        return new QFilter[] {new QFilter(id("org"), "=", orgPK), new QFilter("status", "!=", "D"),
            new QFilter(FinSwitchConstants.depreUseTaxdepre, "=", false)};
    }


    @Override
    public void updateStatus(Object bookId, BillStatus status) {
        update(new Object[] {bookId}, "status", status.name());
    }

    @Override
    public void updateEnable(Object bookId, String enable) {
        update(new Object[] {bookId}, "enable", enable);
    }
}
