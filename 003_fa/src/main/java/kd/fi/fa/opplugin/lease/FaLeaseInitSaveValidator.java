/*
 * Checks initial lease setup records on save in two passes that run one after the other over the
 * same batch. checkUpdateLeaseInit rejects changes to stored records whose org already has a lease
 * contract. checkLeaseInitData4AssetBook groups the records by org and loads each org's main asset
 * book. It compares depreciation system, base currency, exchange table and period type for
 * equality, and the start period for order. Errors are attached per record and both passes always
 * run, so one record can collect several messages.
 */
package kd.fi.fa.opplugin.lease;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 初始化租赁合同保存校验器。
 * ###### 其它说明:
 * <ul>
 *     <li>保存校验:当前存在租赁合同则禁止更新;</li>
 *     <li>保存校验:与主资产账同步校验;</li>
 * </ul>
 *
 */
public class FaLeaseInitSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 已存在租赁合同时不允许修改
        checkUpdateLeaseInit();
        // 初始化租赁合同同步资产账簿时校验
        checkLeaseInitData4AssetBook();
    }

    /**
     * 当前存在租赁合同则禁止更新;
     *
     */
    private void checkUpdateLeaseInit() {
        // This is the same contract test the delete plugin uses, but it applies only to records
        // that are already stored.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // 数据包
            DynamicObject leaseInit = dataEntity.getDataEntity();
            // New records are not covered by this pass, whatever contracts exist for their org.
            boolean fromDatabase = leaseInit.getDataEntityState().getFromDatabase();
            if (fromDatabase) {
                // 获取数据ID
                long id = leaseInit.getLong("id");
                // An id of 0 means no stored row, so the record is skipped even though it came
                // from the database.
                if (id == 0) {
                    continue;
                }
                // 核算组织id
                long orgId = leaseInit.getLong(Fa.id("org"));
                boolean existsLeaseContract = QueryServiceHelper.exists("fa_lease_contract",
                    new QFilter[] {new QFilter("org", "=", orgId)});
                if (existsLeaseContract) {
                    addErrorMessage(dataEntity,
                        ResManager.loadKDString("存在租赁合同/初始化租赁合同不可修改。", "FaLeaseInitSaveValidator_0",
                            "fi-fa-opplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * <ul>
     *     <li>初始化租赁合同同步资产账簿时校验：资产政策与主账簿政策校验 </li>
     *     <li>初始化租赁合同同步资产账簿时校验：汇率表与主账簿校验 </li>
     *     <li>初始化租赁合同同步资产账簿时校验：主业务币种与主账簿币种校验 </li>
     *     <li>初始化租赁合同同步资产账簿时校验：账簿期间类型与主账簿类型校验 </li>
     *     <li>初始化租赁合同同步资产账簿时校验：启用期间与主账簿校验 </li>
     * </ul>
     *
     */
    private void checkLeaseInitData4AssetBook() {
        // 本次保存的初始化租赁合同
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        // 待校验数据
        Map<Long, List<ExtendedDataEntity>> org2LeaseInit = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Grouping lets one query serve all orgs, e.g. records A and B of org 1 and C of org 2
            // give {1:[A,B], 2:[C]}.
            Long orgId = (Long)dataEntity.getValue(Fa.id("org"));
            // Records sharing an org are grouped here, so each one per org is
            // compared with the book.
            org2LeaseInit.computeIfAbsent(orgId, k -> new ArrayList<>()).add(dataEntity);
        }
        // 资产账查询字段
        String field =
            Fa.comma("org", "depresystem", "basecurrency", "exchangetable", "periodtype", "startperiod");
        // 核算组织id以及主资产账
        QFilter[] filters = {new QFilter("org", "in", org2LeaseInit.keySet()),
            new QFilter("ismainbook", "=", Boolean.TRUE)};
        // 对应主资产账
        DynamicObjectCollection assetBooks = QueryServiceHelper.query("fa_assetbook", field, filters);
        // Orgs without a main book pass this check; FaLeaseInitSaveOp then builds their book from
        // the record itself, so the values match.
        if (assetBooks.isEmpty()) {
            return;
        }
        // Only books that were found drive the loop, so records of orgs without a book are never
        // compared. The map lookup finds the org, because the query was filtered on the map's
        // keys.
        for (DynamicObject assetBook : assetBooks) {
            // 核算组织值
            long orgId = assetBook.getLong("org");
            // 对应的初始化租赁合同
            for (ExtendedDataEntity dataEntity : org2LeaseInit.get(orgId)) {
            // 初始化租赁合同同步资产账簿时校验：资产政策与主账簿政策校验
            long depreSystemId = assetBook.getLong("depresystem");
            // Each equality check compares ids and only adds an error, and the loop goes on, so
            // every mismatch of a record is reported in the same run.
            if (depreSystemId != (Long)dataEntity.getValue(Fa.id("depresystem"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("租赁初始化资产政策与主账簿政策不一致，保存失败。", "FaLeaseInitSaveValidator_1",
                    "fi-fa-opplugin", new Object[0]));
            }
            // 初始化租赁合同同步资产账簿时校验：主业务币种与主账簿币种校验
            long baseCurrencyId = assetBook.getLong("basecurrency");
            if (baseCurrencyId != (Long)dataEntity.getValue(Fa.id("basecurrency"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("租赁初始化主业务币种与主账簿政策不一致，保存失败。", "FaLeaseInitSaveValidator_2",
                    "fi-fa-opplugin", new Object[0]));
            }
            // 初始化租赁合同同步资产账簿时校验：汇率表与主账簿校验
            long exchangeTableId = assetBook.getLong("exchangetable");
            if (exchangeTableId != (Long)dataEntity.getValue(Fa.id("exchangetable"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("租赁初始化汇率表与主账簿政策不一致，保存失败。", "FaLeaseInitSaveValidator_3",
                    "fi-fa-opplugin", new Object[0]));
            }
            // 初始化租赁合同同步资产账簿时校验：账簿期间类型与主账簿类型校验
            long periodTypeId = assetBook.getLong("periodtype");
            if (periodTypeId != (Long)dataEntity.getValue(Fa.id("periodtype"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("租赁初始化期间类型与主账簿政策不一致，保存失败。", "FaLeaseInitSaveValidator_4",
                    "fi-fa-opplugin", new Object[0]));
            }
            // 初始化租赁合同同步资产账簿时校验：启用期间与主账簿校验
            long startPeriodId = assetBook.getLong("startperiod");
            // 初始化租赁合同启用期间
            if (startPeriodId > (Long)dataEntity.getValue(Fa.id("startperiod"))) {
                // The start period check compares period ids as numbers and fails only when the
                // book's id is greater, e.g. book 100 and record 99 fails, while record 100 or 101
                // passes.
                addErrorMessage(dataEntity, ResManager.loadKDString("租赁初始化启用期间早于主账簿启用期间，保存失败。", "FaLeaseInitSaveValidator_5",
                    "fi-fa-opplugin", new Object[0]));
            }
            }
        }
    }
}
