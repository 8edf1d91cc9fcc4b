/*
 * Makes sure every org that owns a saved asset book has a split.currentperiod.enable bill
 * parameter. A save validator is registered first. At the end of the transaction, the orgs of all
 * saved books are collected, orgs that already have the parameter are dropped, and
 * insertBillParams writes one row per remaining org in a single batch.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.Fa;

/**
 * @Description 保存时补充缺少的基础参数
 */
public class FaAssetBookSaveOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(FaAssetBookSaveOp.class);

    /**
     * Only the row id, org id, create date and value vary per row; the parameter name and the
     * remaining columns are fixed in the statement.
     */
    private static String SQL_INSERT = "INSERT INTO t_fa_billparam (fid, forgid, fcreatedate, fparam, fvalue, fenable, " +
            "fsyspre, fbizcloudid, fbizappid, fparamtypeid, fcanmodify) VALUES(?, ?, ?, 'split.currentperiod.enable', ?, '1', '1', " +
            "'83bfebc8000002ac', '83bfebc800001aac', 1819718086002160640, '0');";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("startperiod");
        fieldKeys.add("ismainbook");
        fieldKeys.add("depreuse.taxdepre");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new FaAssetBookSaveValidator());
    }

    /**
     * 事务结束后为尚无“拆单期间生效”基础参数的组织新增该参数
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Orgs are gathered into a set, so several books of the same org saved together yield only
        // one new parameter row.
        super.endOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();

        // 汇总所有账簿的组织
        Set<Long> orgIds = new HashSet<>(dataEntities.length);
        for(DynamicObject data : dataEntities) {
            Long orgId = data.getLong(Fa.id("org"));
            orgIds.add(orgId);
        }
        // 查询所有已存在的组织
        DynamicObjectCollection billParams = QueryServiceHelper.query("fa_billparam", Fa.comma("org"), new QFilter[]{
                new QFilter("org", "in", orgIds),
                new QFilter("param", "=", "split.currentperiod.enable")
        });
        Set<Long> existOrgIds = new HashSet<>(billParams.size());
        billParams.stream().forEach(t -> existOrgIds.add(t.getLong("org")));

        // 排除已存在的，剩余的组织新增基础参数
        orgIds.removeAll(existOrgIds);
        // The insert is skipped when every org already has the parameter, for example on re-saving
        // an existing book.
        if (CollectionUtils.isNotEmpty(orgIds)) {
            insertBillParams(orgIds);
        }


    }

    /**
     * The value is "true" only if the customer is not new and every org has current-period split
     * enabled, e.g. an existing customer whose orgs all succeeded gets "true", and a new customer
     * gets "false".
     */
    private void insertBillParams(Set<Long> orgIds) {
        boolean isNewCustomer = FaBizUtils.isNewCustomer();
        boolean allSuccess = FaAssetBookDataUpgradeLogUtils.allOrgEnableCurPeriodSplit();
        List<Object[]> paramsList = new ArrayList<>(orgIds.size());
        // Ids are generated in one call, sized to the set, and given out by position in the set's
        // iteration order.
        long[] ids = DB.genLongIds("t_fa_billparam", orgIds.size());
        int i = 0;
        for (Long orgId: orgIds) {
            paramsList.add(new Object[]{ids[i], orgId, new Date(), String.valueOf(!isNewCustomer && allSuccess)});
            i++;
        }
        DB.executeBatch(DBRoute.of("fa"), SQL_INSERT, paramsList);
    }
}
