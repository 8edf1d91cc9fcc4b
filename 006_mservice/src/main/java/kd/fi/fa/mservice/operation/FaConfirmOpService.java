/*
 * Confirms asset dispatch bills as a platform entity operation. Before execution, a validator
 * rejects a bill if the sending or receiving organization has a closed book, if its stored status
 * is not C, or if the two organizations hold books of the same depreciation use in different
 * current periods. Execution first deletes the bill-tracking rows for the bills in a separate
 * transaction. It then runs FaConfirmOp in the current transaction, and on failure deletes those
 * rows again and rethrows the error as a KDBizException.
 */
package kd.fi.fa.mservice.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.dao.factory.FaDispatchBillDaoFactory;
import kd.fi.fa.business.dispatch.FaConfirmOp;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 确认
 */
public class FaConfirmOpService extends EntityOperateService{

    private static final Log log = LogFactory.getLog(FaConfirmOpService.class);

    /**
     * 指定单据显式需要的字段
     * @param fieldKeys 单据字段
     */
    @Override
    protected void preparePropertys(List<String> fieldKeys) {
        // The validator below reads org_id and inorg_id, and the org and inorg objects, from each
        // loaded bill, so these keys must stay in the list.
        super.preparePropertys(fieldKeys);
        fieldKeys.add("org"); // 调出组织
        fieldKeys.add("inorg"); // 调入组织
        fieldKeys.add("dispatchentry"); // 调拨明细
        fieldKeys.add("inusedept");	     // 调入部门
        fieldKeys.add("incostcentrer");	 // 调入成本中心
    }

    /**
     * 添加Operation的一些校验器
     * @param validators 校验器
     */
    @Override
    protected void addDefaultValidator(List<AbstractValidator> validators) {
        super.addDefaultValidator(validators);
        validators.add(new AbstractValidator(){
            /**
             * 1. 校验关账状态（调出、调入方一起校验，存在提示合并）
             * @param dataEntities 单据数据
             */
            @SuppressWarnings({"unchecked"})
            private void validateBookCloseStatus(ExtendedDataEntity[] dataEntities) {
                // Both organizations of every bill go into one set, so books are queried once for
                // the whole batch. Capacity is two per bill: 3 bills give at most 6 distinct ids.
                Set<Long> orgPks = new HashSet<>(dataEntities.length * 2);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    long outOrgPk = bill.getLong("org_id");
                    long inOrgPk = bill.getLong("inorg_id");
                    orgPks.add(outOrgPk);
                    orgPks.add(inOrgPk);
                }
                DynamicObject[] books = FaAssetBookDaoFactory.getInstance().query(new QFilter[]{new QFilter("org", "in", orgPks)});
                // Books are grouped by organization so the close check runs once per organization,
                // over all of that organization's books together.
                Map<Long, List<DynamicObject>> orgBooksMap = Arrays.stream(books).collect(Collectors.groupingBy(b -> b.getLong("org_id")));
                Map<Long, Boolean> orgBookCloseMap = new HashMap<>(orgBooksMap.size(), 1F);
                for (Map.Entry<Long, List<DynamicObject>> bookEntry : orgBooksMap.entrySet()) {
                    boolean close = FaBizUtils.checkOrgBookCloseStatus(bookEntry.getValue());
                    orgBookCloseMap.put(bookEntry.getKey(), close);
                }
                for (ExtendedDataEntity dataEntity : dataEntities){
                    DynamicObject bill = dataEntity.getDataEntity();
                    long outOrgPk = bill.getLong("org_id");
                    long inOrgPk = bill.getLong("inorg_id");
                    // A null entry means no books were found for that organization, and the bill
                    // gets no close error for that side. A bill can receive both messages when
                    // both sides are closed.
                    Boolean outClose = orgBookCloseMap.get(outOrgPk);
                    Boolean inClose = orgBookCloseMap.get(inOrgPk);
                    if (outClose != null && outClose) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("调出组织当前期间已关账，不能做调拨确认，请反关账后操作。",
                                "FaConfirmOpService_3", "fi-fa-mservice", new Object[0]));
                    }

                    if (inClose != null && inClose) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("调入组织当前期间已关账，不能做调拨确认，请反关账后操作。",
                                "FaConfirmOpService_4", "fi-fa-mservice", new Object[0]));
                    }
                }
            }

            @Override
            public void validate() {
                // 1. 校验关账状态
                validateBookCloseStatus(this.dataEntities);

                // 2. 校验单据状态，只有保存才可以进行确认
                List<Object> pkIds = new ArrayList<>(10);
                // Every bill id is collected for a single query of the stored status, so the check
                // uses the database value rather than the in-memory bill.
                for(ExtendedDataEntity dataEntity : dataEntities){
                    Object billPkId = dataEntity.getBillPkId();
                    pkIds.add(billPkId);
                }
                DynamicObject[] dyns = FaDispatchBillDaoFactory.getInstance().query("id,billstatus", new QFilter("id", "in", pkIds));
                Map<Long, String> map = Stream.of(dyns).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getString("billstatus")));

                for (ExtendedDataEntity dataEntity : dataEntities){

                    Long billPkId = (Long) dataEntity.getBillPkId();
                    // A bill missing from the query result yields a null status, so it gets this
                    // error too.
                    String status = map.get(billPkId);
                    if (!BillStatus.C.name().equals(status)){
                        addErrorMessage(dataEntity, ResManager.loadKDString("已确认。",
                                "FaConfirmOpService_0", "fi-fa-mservice", new Object[0]));
                    }

                    // 3. 调出方和调入方的期间必须一致
                    DynamicObject org = (DynamicObject) dataEntity.getValue("org");
                    // The books of both organizations for this bill are queried per bill. If org
                    // and inorg are the same id, the filter matches that organization's books
                    // once.
                    DynamicObject inorg = (DynamicObject) dataEntity.getValue("inorg");
                    String selectFields = Fa.comma("org","depreuse","curperiod");
                    QFilter[] filters = new QFilter("org", "in", new Object[]{org.get("id"), inorg.get("id")}).toArray();
                    DynamicObjectCollection books =
                            QueryServiceHelper.query("fa_assetbook", selectFields, filters);
                    Map<Object, Object> depreusePeriodMap = new HashMap<>();
                    for (DynamicObject book : books) {
                        Object depreuseId = book.get("depreuse");
                        Object curPeriodId = book.get("curperiod");
                        // Records the first period seen for each depreciation use and compares
                        // later books of the same use against it. For example, a sending book (use
                        // U, period P1) followed by a receiving book (use U, period P2) adds the
                        // error once and stops the loop. A use held by only one side is never
                        // compared.
                        if (!depreusePeriodMap.containsKey(depreuseId)) {
                            depreusePeriodMap.put(depreuseId, curPeriodId);
                        } else {
                            if (!depreusePeriodMap.get(depreuseId).equals(curPeriodId)) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("调出方和调入方的当前期间需要一致。",
                                        "FaConfirmOpService_1", "fi-fa-mservice", new Object[0]));
                                break;
                            }
                        }
                    }

                }
            }
        });
    }

    /**
     * 执行操作
     * @param objs 数据
     */
    @Override
    protected void executeOperate(DynamicObject[] objs) {
        // These ids drive both bill-tracker deletions below.
        List<Long> ids = Arrays.stream(objs).map(v -> v.getLong("id")).collect(Collectors.toList());
        TXHandle newHandle = null;
        try{
            // 确认前在独立事务中删除botp关系
            newHandle = TX.requiresNew();
            deleteBotp(ids);
        }catch(Exception ex){
            if(newHandle != null) {
                newHandle.markRollback();
            }
            throw new KDBizException(ex.getMessage());
        }finally {
            if(newHandle != null) {
                newHandle.close();
            }
        }

        TXHandle handle = null;
        try {
            // Confirmation joins the current transaction. An exception marks it for rollback
            // before the cleanup below runs.
            handle = TX.required();
            new FaConfirmOp().execute(objs);
        }catch(Exception e){
            if(handle != null) {
                handle.markRollback();
            }
            // 确认出现错误，需要删除botp关系
            TXHandle rollbackHandle = null;
            try {
                // Cleanup uses a fresh transaction so the deletion is separate from the rollback
                // marked on handle. If cleanup itself fails, its message is thrown instead of the
                // original error.
                rollbackHandle = TX.requiresNew();
                deleteBotp(ids);
            } catch (Exception rollbackEx) {
                if (rollbackHandle != null) {
                    rollbackHandle.markRollback();
                }
                throw new KDBizException(rollbackEx.getMessage());
            } finally {
                if (rollbackHandle != null) {
                    rollbackHandle.close();
                }
            }
            String errorMsg = e.getMessage();
            // An exception with no message, such as a bare NullPointerException, has its stack
            // trace logged, and the user is shown the request's traceId to locate that log entry.
            if (errorMsg == null) {
                log.error("调拨单确认异常错误堆栈信息：" + Arrays.toString(e.getStackTrace()));
                String traceId = RequestContext.get().getTraceId();
                throw new KDBizException(String.format(ResManager.loadKDString("调入单确认失败，请联系开发人员，traceId为“%s”。",
                        "FaConfirmOpService_2", "fi-fa-mservice", new Object[0]), traceId));
            } else {
              throw new KDBizException(e.getMessage());
            }
        } finally {
            if(handle != null) {
                handle.close();
            }
        }
    }


    /**
     * Removes every botp_billtracker row whose sbillid is one of the given bill ids.
     */
    private void deleteBotp(List<Long> ids) {
        DeleteServiceHelper.delete("botp_billtracker",
                new QFilter[]{new QFilter("sbillid", "in", ids)});
    }
}
