/*
 * Saves initial lease setup records and, in the same operation, creates a main asset book for each
 * accounting organization that lacks one. Checking is handed to FaLeaseInitSaveValidator.
 * beginOperationTransaction then reads the existing main books for the batch's orgs from
 * fa_assetbook and skips orgs already covered. For the rest it builds a book from the setup record
 * and the default depreciation use through generateAssetBook, and it saves all new books in one
 * call.
 */
package kd.fi.fa.opplugin.lease;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 初始化租赁合同保存操作服务端插件。
 * ###### 其它说明:
 * <ul>
 *     <li>保存校验: 见{@link FaLeaseInitSaveValidator};</li>
 *     <li>核算组织不存在主资产账时生成主资产账;</li>
 * </ul>
 *
 */
public class FaLeaseInitSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The org is needed here for its id in beginOperationTransaction and as the org object
        // that generateAssetBook copies onto the book.
        List<String> fieldKeys = e.getFieldKeys();
        // 组织
        fieldKeys.add("org");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new FaLeaseInitSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 数据包
        DynamicObject[] dataEntities = e.getDataEntities();
        // 组织id
        Set<Long> orgIds = Arrays.stream(dataEntities).map(v -> v.getLong(Fa.id("org"))).collect(Collectors.toSet());
        // Only main books count, so an org that has only non-main books still gets a new main
        // book.
        QFilter[] qFilters =
            {new QFilter("org", "in", orgIds), new QFilter("ismainbook", "=", Boolean.TRUE)};
        // 已存在主资产账的组织id
        DynamicObjectCollection assetBook =
            QueryServiceHelper.query("fa_assetbook", "org", qFilters);
        Set<Long> existsBookOrgIds =
            assetBook.stream().map(v -> v.getLong("org")).collect(Collectors.toSet());
        // The early return needs one existing main book per record, e.g. three records of three
        // distinct orgs that all have books. The length below is only the initial capacity of the
        // list.
        if (existsBookOrgIds.size() == dataEntities.length) {
            // 组织都存在主资产账直接返回
            return;
        }
        // 需生成的账数量
        int length = dataEntities.length - existsBookOrgIds.size();
        // 生成的账簿
        List<DynamicObject> newAssetBookList = new ArrayList<>(length);
        // 默认折旧用途
        DynamicObject defaultDepreUse = BusinessDataServiceHelper.loadSingleFromCache(
            "fa_depreuse", new QFilter[] {new QFilter("default", "=", Boolean.TRUE)});
        // Without a default depreciation use no book is created at all, and the operation goes on
        // without an error.
        if (defaultDepreUse == null) {
            return;
        }
        // 为无主资产账的组织生成账簿
        for (DynamicObject dataEntity : dataEntities) {
            long orgId = dataEntity.getLong(Fa.id("org"));
            // Set.add returns false when the org already had a main book or was given one earlier
            // in this loop, so two records of one org produce one new book.
            if (!existsBookOrgIds.add(orgId)) {
                continue;
            }
            newAssetBookList.add(generateAssetBook(dataEntity, defaultDepreUse));
        }
        // The array can be empty, e.g. two records of one org that already has a book: the set
        // size 1 differs from 2 records, so the early return is passed, but the loop adds nothing.
        SaveServiceHelper.save(newAssetBookList.toArray(new DynamicObject[0]));
    }

    /**
     * 初始化租赁合同生成主资产账规则如下:账簿编码：核算组织编码+折旧用途编码;名称：核算组织名称+折旧用途名称;启用状态：未启用;启用期间和当前期间：初始化启用期间.
     *
     * @param dataEntity 初始化数据对象
     * @param depreUse 默认折旧用途对象
     * @return 资产账
     *
     */
    private DynamicObject generateAssetBook(DynamicObject dataEntity, DynamicObject depreUse) {
        // 资产账对象
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("fa_assetbook");
        // The book is built from the fa_assetbook metadata, so only fields of that entity can be
        // set on it below.
        DynamicObject assetBook = new DynamicObject(mainEntityType);
        // 生成id
        long id = DBServiceHelper.genLongIds("t_fa_assetbook", 1)[0];
        assetBook.set("id", id);
        // 核算组织对象
        DynamicObject org = dataEntity.getDynamicObject("org");
        // 编号
        String assetBookNumber = org.getString("number") + depreUse.getString("number");
        // 名称
        String assetBookName = org.getString("name") + depreUse.getString("name");
        assetBook.set("number", assetBookNumber);
        assetBook.set("name", assetBookName);
        assetBook.set("status", "B");
        // Creator and create time come from the setup record, not from the current user or clock.
        assetBook.set("creator", dataEntity.get("creator"));
        // 未启动
        assetBook.set("enable", "0");
        assetBook.set("createtime", dataEntity.get("createtime"));
        // masterid reuses the id generated from t_fa_assetbook, so the new book points to itself
        // as its master.
        assetBook.set("masterid", id);
        // 核算组织
        assetBook.set("org", dataEntity.getDynamicObject("org"));
        // 默认折旧用途
        assetBook.set("depreuse", depreUse);
        // 资产政策
        assetBook.set("depresystem", dataEntity.get("depresystem"));
        // 本位币
        assetBook.set("basecurrency", dataEntity.get("basecurrency"));
        // 汇率表
        assetBook.set("exchangetable", dataEntity.get("exchangetable"));
        // 账簿期间类型
        assetBook.set("periodtype", dataEntity.get("periodtype"));
        // 启用、当前期间
        assetBook.set("startperiod", dataEntity.get("startperiod"));
        // The current period starts equal to the start period, so the new book begins at its first
        // period.
        assetBook.set("curperiod", dataEntity.get("startperiod"));
        // The main-book flag is what the existence queries in beginOperationTransaction and
        // FaLeaseInitSaveValidator filter on, so a later save of the same org finds this book.
        assetBook.set("ismainbook", true);
        return assetBook;
    }

}
