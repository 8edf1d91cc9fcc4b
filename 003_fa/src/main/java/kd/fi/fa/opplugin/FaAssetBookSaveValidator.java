/*
 * Validates saves of fixed asset books. It rejects changes to locked fields on books that are
 * already stored. If any submitted book uses a tax depreciation use, it checks each tax book's
 * period type against its organisation's main book. Finally it checks main books in the batch
 * against existing lease initialisation records of the same organisation. validate runs these
 * passes in that order, and each pass builds its own org-keyed lookup from this.dataEntities
 * before querying. All errors go through addErrorMessage, so one book can collect several messages
 * from different passes.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 校验服务：资产账簿数据不允许修改的字段
 */
public class FaAssetBookSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Only decides whether validateTaxBook runs at all; it becomes true as soon as any book in
        // the batch has taxdepre set and never goes back to false.
        boolean haveTaxDepre = false;
        //需要验证是否允许修改
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject book = dataEntity.getDataEntity();
            // New books come back with an empty list, so only stored books can produce
            // modification errors here.
            List<String> errorInfo = this.checkModifyEnable(book);
            if(!errorInfo.isEmpty()){
                errorInfo.forEach(v -> this.addErrorMessage(dataEntity, v));
            }
            boolean taxdepre = book.getBoolean(Fa.dot("depreuse", "taxdepre"));
            if (!haveTaxDepre && taxdepre) {
                haveTaxDepre = true;
            }
        }

        if (haveTaxDepre) {
            validateTaxBook();
        }
        // Runs for every batch; the method itself returns early when the batch holds no main book.
        checkAssetBookData4LeaseInit();
    }

    /**
     * Each tax book must find a main book for its org whose period type id equals its own. Batch
     * main books are mapped first, then stored main books for the same orgs overwrite them, so a
     * stored main book wins. Example: batch main book A (org 1, period type 10) and stored main
     * book B (org 1, period type 20); a tax book in org 1 with period type 10 is compared with B
     * and fails.
     */
    private void validateTaxBook() {
        Set<Long> orgIds = new HashSet<>(32);
        Map<Long, DynamicObject> orgMainBookMap = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject book = dataEntity.getDataEntity();
            Long orgId = book.getLong(Fa.id("org"));
            orgIds.add(orgId);
            boolean mainBook = book.getBoolean("ismainbook");
            if (mainBook) {
                orgMainBookMap.put(orgId, book);
            }
        }

        // The filter uses every org id in the batch, not only the orgs of tax books, and keeps
        // only rows flagged as main book.
        DynamicObject[] oldOrgBooks = BusinessDataServiceHelper.load("fa_assetbook", Fa.comma("id", "org", "ismainbook", "periodtype", "startperiod", "curperiod", "depreuse", "depreuse.taxdepre"), new QFilter("org", "in", orgIds).and("ismainbook", "=", true).toArray());
        for (DynamicObject book : oldOrgBooks) {
            Long orgId = book.getLong(Fa.id("org"));
            orgMainBookMap.put(orgId, book);
        }

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject book = dataEntity.getDataEntity();
            boolean taxdepre = book.getBoolean(Fa.dot("depreuse", "taxdepre"));
            if (taxdepre) {
                Long orgId = book.getLong(Fa.id("org"));
                DynamicObject mainBook = orgMainBookMap.get(orgId);
                // Null means neither the batch nor the database holds a main book for this org.
                if (mainBook == null) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("账簿处理失败，请先设置主账簿。", "FaAssetBookSaveValidator_9", "fi-fa-opplugin", new Object[0]));
                } else if (mainBook.getLong(Fa.id("periodtype")) != book.getLong(Fa.id("periodtype"))) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("新增税务账簿，期间类型必须与主账簿期间类型一致。", "FaAssetBookSaveValidator_10", "fi-fa-opplugin", new Object[0]));
                }
            }
        }
    }

    private void checkAssetBookData4LeaseInit() {
        // Only batch main books are mapped; if two main books in the batch share an org, the later
        // one replaces the earlier.
        Map<Long, ExtendedDataEntity> org2AssetBook = new HashMap<>(this.dataEntities.length);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject assetBook = dataEntity.getDataEntity();
            if (assetBook.getBoolean("ismainbook")) {
                org2AssetBook.put(assetBook.getLong(Fa.id("org")), dataEntity);
            }
        }
        if (org2AssetBook.isEmpty()) {
            return;
        }

        String field = Fa.comma("org", "depresystem", "basecurrency", "exchangetable", "periodtype", "startperiod");
        // The query returns flat rows, so "org" and the other reference fields are read below as
        // plain long ids.
        DynamicObjectCollection leaseInits = QueryServiceHelper.query("fa_lease_init", field,
                new QFilter[] { new QFilter("org", "in", org2AssetBook.keySet()) });
        if (leaseInits.isEmpty()) {
            return;
        }

        for (DynamicObject leaseInit : leaseInits) {
            long orgId = leaseInit.getLong("org");
            // Never null here, because the query was filtered on exactly the keys of this map.
            ExtendedDataEntity dataEntity = org2AssetBook.get(orgId);
            long depreSystemId = leaseInit.getLong("depresystem");
            // Depreciation system, base currency, exchange table and period type must match the
            // main book's ids exactly; each mismatch adds its own message.
            if (depreSystemId != ((Long) dataEntity.getValue(Fa.id("depresystem"))).longValue()) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("租赁初始化资产政策与主账簿政策不一致，保存失败。", "FaAssetBookSaveValidator_0", "fi-fa-opplugin", new Object[0]));
            }
            long baseCurrencyId = leaseInit.getLong("basecurrency");
            if (baseCurrencyId != ((Long) dataEntity.getValue(Fa.id("basecurrency"))).longValue()) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("租赁初始化主业务币种与主账簿政策不一致，保存失败。", "FaAssetBookSaveValidator_1", "fi-fa-opplugin", new Object[0]));
            }
            long exchangeTableId = leaseInit.getLong("exchangetable");
            if (exchangeTableId != ((Long) dataEntity.getValue(Fa.id("exchangetable"))).longValue()) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("租赁初始化汇率表与主账簿政策不一致，保存失败。", "FaAssetBookSaveValidator_2", "fi-fa-opplugin", new Object[0]));
            }
            long periodTypeId = leaseInit.getLong("periodtype");
            if (periodTypeId != ((Long) dataEntity.getValue(Fa.id("periodtype"))).longValue()) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("租赁初始化期间类型与主账簿政策不一致，保存失败。", "FaAssetBookSaveValidator_3", "fi-fa-opplugin", new Object[0]));
            }
            long startPeriodId = leaseInit.getLong("startperiod");
            // The start period check compares id values numerically and fails only when the lease
            // id is smaller. Example: lease start period id 100 against book 120 fails, while 130
            // passes.
            if (startPeriodId < ((Long) dataEntity.getValue(Fa.id("startperiod")))) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("租赁初始化启用期间早于主账簿启用期间，保存失败。", "FaAssetBookSaveValidator_4", "fi-fa-opplugin", new Object[0]));
            }
        }
    }

    /**
     * 检查是否允许修改关键信息
     */
    private List<String> checkModifyEnable(DynamicObject book) {
        // 提示信息
        List<String> errorInfo = new ArrayList<>(1);
        // 判断是否新建
        boolean fromDatabase = book.getDataEntityState().getFromDatabase();
        // A book not loaded from the database has no stored version to compare with, so all
        // modification rules are skipped.
        if (!fromDatabase) {
            return errorInfo;
        }
        // Org, status and ismainbook below are read from this stored copy, not from the submitted
        // values.
        DynamicObject bookFromDataBase = BusinessDataServiceHelper.loadSingle(book.getPkValue(), "fa_assetbook");

        DynamicObject org = bookFromDataBase.getDynamicObject("org");
        long orgId = org.getLong("id");

        // Removing through this iterator removes from the changed-property collection itself, so
        // the fresh iterator at the check further down sees only changes that were not permitted.
        Iterable<IDataEntityProperty> properties = book.getDataEntityState().getBizChangedProperties();
        Iterator<IDataEntityProperty> iterator = properties.iterator();
        String status = bookFromDataBase.getString("status");
        // Both card lookups run once per book, before the loop, because the number rule and the
        // error messages both need them.
        boolean existsLeaseRealCard = FaUtils.existsLeaseRealCard(orgId);
        long depreuse = book.getLong("depreuse_id");
        boolean existsFinCard = FaUtils.existsFincardByOrgAndDepreuse(orgId, depreuse);

        // name, accdatevalidate, autoclose and autoopen are always permitted. number is permitted
        // only when the stored status is not "C" and the org has no financial card for this
        // depreciation use and no lease real card.
        while (iterator.hasNext()) {
            IDataEntityProperty property = iterator.next();
            // name、accdatevalidate、autoclose、autoopen 允许修改
            if (property.getName().equals("name") || property.getName().equals("accdatevalidate") || property.getName().equals("autoclose") || property.getName().equals("autoopen")) {
                iterator.remove();
            }
            // 编码，只有未启用且无财务卡片、无租赁实物卡片时，才可修改
            if (property.getName().equals("number") && !"C".equals(status) && !existsFinCard && !existsLeaseRealCard) {
                iterator.remove();
            }
        }

        // Any remaining change raises up to three independent messages. If none of their
        // conditions hold, the change passes even though it was not whitelisted. Example: stored
        // status "C" with a changed number keeps number in the set and adds the "already enabled"
        // message.
        if (properties.iterator().hasNext()) {
            if ("C".equals(status)) {
                errorInfo.add(ResManager.loadKDString("当前组织“%s”账簿已经启用，不允许修改。", "FaAssetBookSaveValidator_5",
                        "fi-fa-opplugin", new Object[]{org.getString("number")}));
            }
            // The lease real card rule applies only when the stored copy is a main book.
            if (bookFromDataBase.getBoolean("ismainbook") && existsLeaseRealCard) {
                errorInfo.add(ResManager.loadKDString("已存在租赁合同生成的实物卡片，不允许修改账簿。", "FaAssetBookSaveValidator_6",
                        "fi-fa-opplugin", new Object[0]));
            }
            if (existsFinCard) {
                errorInfo.add(ResManager.loadKDString("已存在财务卡片，不允许修改账簿。", "FaAssetBookSaveValidator_7",
                        "fi-fa-opplugin", new Object[0]));
            }
        }

        // This check runs whether or not the changed-property checks above found anything,
        // comparing the submitted period type with the stored one.
        long curPeriodType = book.getLong(Fa.id("periodtype"));
        long oldPeriodType = bookFromDataBase.getLong(Fa.id("periodtype"));
        if (curPeriodType != oldPeriodType) {
            // 存在税务账簿，不允许修改期间类型
            boolean existsTaxBook = QueryServiceHelper.exists("fa_assetbook", new QFilter[]{
                    new QFilter("org", "=", orgId),
                    new QFilter("depreuse.taxdepre", "=", Boolean.valueOf(true))
            });
            if (existsTaxBook) {
                errorInfo.add(ResManager.loadKDString("该核算组织存在税务账簿，不允许修改期间类型。", "FaAssetBookSaveValidator_8",
                        "fi-fa-opplugin", new Object[0]));
            }
        }

        return errorInfo;
    }
}
