/*
 * Handles the audit of clear apply bills. It runs the save and submit validators again, and after
 * the transaction tries to generate a clear bill for each bill. Enabled asset books for all the
 * bills' organizations are loaded in one call and grouped by organization. A bill is skipped when
 * its books have different current periods, when any book's current period is at or before its
 * latest closed period, when no book is the main book, or when the clear date is after the main
 * book's end date. Generated bills get isgenclearbill set to true, and all bills are saved at the
 * end.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.clear.ClearBillGenerateFacade;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.changebill.validator.FaClearApplyBillSaveValidator;
import kd.fi.fa.opplugin.changebill.validator.FaClearApplyBillSubmitValidator;

public class FaClearApplyBillAuditOp extends AbstractBizCtrOperationServicePlugIn {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These fields must be loaded for the validators and endOperationTransaction to read them;
        // the entry, the physical card with its masterid, and the clear quantity are among them.
        e.getFieldKeys().add("clrapplybill_entry");
        e.getFieldKeys().add("clrapplybill_entry.realcard");
        e.getFieldKeys().add("clrapplybill_entry.realcard.masterid");
        e.getFieldKeys().add("clrapplybill_entry.clearqty");
        e.getFieldKeys().add("cleardate");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("isgenclearbill");
        e.getFieldKeys().add("auditdate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 再次执行保存和提交校验
        e.addValidator(new FaClearApplyBillSaveValidator());
        e.addValidator(new FaClearApplyBillSubmitValidator());
    }

    /**
     * 清理申请单审核后自动生成清理单
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Distinct organization ids, so the books are fetched once for all bills.
        Set<Long> orgPks = Arrays.stream(e.getDataEntities()).map(data -> data.getLong(Fa.dot(new String[]{"org", "id"}))).collect(Collectors.toSet());
        List<DynamicObject> orgBooks = FaBizUtils.getEnableAssetBooksByOrgs(new ArrayList<>(orgPks));


        // The books are grouped by their own org value, which must match the bill's org id for the
        // lookup below.
        Map<Long, List<DynamicObject>> orgBookMap = orgBooks.stream().collect(Collectors.groupingBy(book -> book.getLong("org")));

        for (DynamicObject data : e.getDataEntities()) {
            long orgId = data.getLong(Fa.dot(new String[]{"org", "id"}));

            List<DynamicObject> books = orgBookMap.get(orgId);
            // 多本账簿时检查当前期间是否一致
            if (books.size() > 1) {
                Set<Long> periods = books.stream().map(book -> book.getLong("curperiod")).collect(Collectors.toSet());
                // 期间不一致情况下不自动生成清理单
                if (periods.size() > 1) continue;
            }

            // 查询当前期间有没有关闭
            boolean anyClosed = false;
            DynamicObject mainBook = null;
            long periodId = 0;
            for (DynamicObject book : books) {
                // periodId is overwritten for each book; the check above leaves the books sharing
                // one period whenever there is more than one.
                periodId = book.getLong("curperiod");
                long mxPeriodId = book.getLong("mxcloseperiod");
                if (!anyClosed) {
                    // Once any book is found closed, the flag stays true. Example: current period
                    // 101 with latest closed period 101 counts as closed.
                    anyClosed = mxPeriodId >= periodId;
                }
                boolean isMain = book.getBoolean("ismainbook");
                if (isMain) {
                    // If more than one book is flagged as main, the last one in the list is used.
                    mainBook = book;
                }
            }

            // 有期间已经关闭或没有主账簿就不自动生成清理单
            if (anyClosed || mainBook == null) continue;

            // 清理日期超出当前期间也不自动生成清理单
            Date clearDate = data.getDate("cleardate");
            Date enddate = mainBook.getDate("enddate");
            // A positive result of compareShortDate for the clear date against the main book's end
            // date skips generation for this bill.
            if (DateUtil.compareShortDate(clearDate ,enddate) > 0) continue;

            ClearBillGenerateFacade facade = new ClearBillGenerateFacade();
            // The clear bill is generated from this apply bill's primary key.
            facade.generateClearBillByApply(data.getPkValue());
            // 标记已生成清理单
            data.set("isgenclearbill", Boolean.TRUE);
        }

        // Every bill in the operation is saved, including skipped ones; only the generated ones
        // have the flag changed.
        SaveServiceHelper.update(e.getDataEntities());
    }



}
