/*
 * Runs one organisation's card synchronisation as a scheduled task. execute reads the job
 * parameters, takes a distributed lock for the organisation and target depreciation use, marks the
 * task started and fills a BookSyncContext. Inside a function mutex on the main depreciation use,
 * it checks that the main book is usable and has no business in the current or later periods. Only
 * if those checks pass does it take a second mutex on the target depreciation use and call
 * doSyncInLock. doSyncInLock splits the ids from the subclass's queryNeedSyncCards into batch
 * entries and runs one batch task per entry, and failures after parameter reading mark the task
 * failed instead of propagating.
 */
package kd.fi.fa.business.booksync;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.checker.AssetBookBusyChecker;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaFunctionMutexHelper;
import kd.fi.fa.common.util.ThrowableHelper;
import kd.fi.fa.common.util.Tuple;

/**
 * 抽象的数据同步任务
 * 
 */
public abstract class AbstractBookCardSyncService extends AbstractTask {

	protected Log logger = LogFactory.getLog(getClass());

	/**
	 * Shared with the batch tasks and set by execute before doSyncInLock runs, so doSyncInLock
	 * depends on execute having run first.
	 */
	protected BookSyncContext context;

	/**
	 * Subclasses must return card ids as Long, because doSyncInLock assigns the result to a
	 * List<Long>; an empty list ends the sync with nothing to do.
	 */
	protected abstract <E> List<E> queryNeedSyncCards();

	protected abstract String getEntityKey();

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
		// 公共参数
		long syncTaskId = 0L;
		Long orgId = null;
		Long destDepreuse = null;
		Long periodId = null;
		Long convertRule = null;
		// Default number of cards per batch entry, used when the parameters carry no batchSize, as
		// with the jobs dispatched by BookCardTaskDispatch.
		int batchSize = 1999;
		BookSyncTypeEnum syncType = null;
		try {
			syncTaskId = (Long) ObjectConverter.convert(paramMap.get("taskId"), Long.class, true);
			String syncTypeStr = (String) ObjectConverter.convert(paramMap.get("syncType"), String.class, true);
			syncType = BookSyncTypeEnum.valueOf(syncTypeStr);
			orgId = (Long) ObjectConverter.convert(paramMap.get("orgId"), Long.class, true);
			destDepreuse = (Long) ObjectConverter.convert(paramMap.get("destDepreuse"), Long.class, true);
			periodId = (Long) ObjectConverter.convert(paramMap.get("periodId"), Long.class, true);
			convertRule = (Long) ObjectConverter.convert(paramMap.get("convertRule"), Long.class, true);
			if (paramMap.containsKey("batchSize")) {
				Object paraBatchSize = paramMap.get("batchSize");
				batchSize = Integer.parseInt(paraBatchSize.toString());
			}
		} catch (Exception e) {
			logger.error("组织卡片同步任务异常，参数获取失败{}", orgId, e);
			// If taskId itself could not be converted, syncTaskId is still 0 here, so the failure
			// is recorded against id 0.
			BookSyncTaskHelper.failTask(syncTaskId, e);
			return;
		}

		// 获得锁
		try (DLock lock = DLock.create("fi/fa/booksync" + orgId + "/" + destDepreuse)) {
			if (!lock.tryLock()) {
				String erroeInfo = ResManager.loadKDString("未获取到同步锁，本任务终止。",
						"AbstractBookCardSyncService_1", "fi-fa-business");
				BookSyncTaskHelper.failTask(syncTaskId, erroeInfo, erroeInfo);
				return;
			}
			// 启动同步任务
			DynamicObject task = null;
			try {
				task = BookSyncTaskHelper.startTask(syncTaskId);
				if (task != null) {
					logger.info("组织数据同步任务[{}]开始,{}", task.getString("taskno"), SerializationUtils.toJsonString(paramMap));
					context = new BookSyncContext(syncType, orgId, destDepreuse, periodId);
					context.setOrgName(task.getDynamicObject("org").getString("name"));
					if (convertRule != null) {
						DynamicObject convertRuleCfg = BusinessDataServiceHelper.loadSingleFromCache(convertRule,
								"fa_billfieldmapping");
						context.setConvertRule(convertRuleCfg);
					}
					DynamicObject defaultDepreUse = FaBizUtils.getDefaultDepreUse();
					context.setMainDepreuseId(defaultDepreUse.getLong("id"));
					int finalBatchSize = batchSize;
					long finalSyncTaskId = syncTaskId;
					// 1.锁住组织-主折旧用途维度功能集
					FaFunctionMutexHelper.lockWithBook(orgId, context.getMainDepreuseId(), () -> {
						// 2.校验主账簿是否可用
						DynamicObjectCollection allBook = FaBizUtils.getAllBookByOrg(context.getOrgId(), true);
						Tuple<DynamicObject, DynamicObject> bookTuple = AssetBookBusyChecker.bookStatusCheck(allBook, context);
						// item2 supplies the target book id stored on the context; item1 is the
						// main book used for the business check below.
						context.setDestBookId(bookTuple.item2.getLong("id"));
						// 3.校验主账簿当前期间及后续期间是否存在业务
						DynamicObject mainBook = BusinessDataServiceHelper.loadSingleFromCache(bookTuple.item1.getLong("id"), "fa_assetbook");
						List<String> errorMsgs = AssetBookBusyChecker.bookExistsFinBusy(mainBook, context.getPeriodId(), bookTuple.item1.getDate("begindate"));
						// 4.校验不通过，返回业务清单
						if (!CollectionUtils.isEmpty(errorMsgs)) {
							throw new KDBizException(String.format(ResManager.loadKDString("主账簿当前期间及后续期间存在业务，不允许同步，请删除后续业务，业务清单：%s。",
									"AbstractBookCardSyncService_2", "fi-fa-business"), String.join(",", errorMsgs)));
						}

						// 5.全部通过，锁住组织-目标折旧用途维度功能集，执行具体同步任务
						FaFunctionMutexHelper.lockWithBook(context.getOrgId(), context.getDepreuseId(), () -> {
							doSyncInLock(finalBatchSize, finalSyncTaskId);
						});
					});
					// Reached only when both mutex callbacks complete; an exception from the
					// checks or the sync skips this and goes to failTask below.
					BookSyncTaskHelper.finishTask(syncTaskId);
					logger.info("组织数据同步任务完成[org={}]", orgId);
				} else {
					logger.warn("组织[{}]数据同步任务[id{}]不存在", orgId, syncTaskId);
				}
			} catch (Exception ex) {
				logger.error("组织数据同步任务异常[org={}]", orgId, ex);
				BookSyncTaskHelper.failTask(syncTaskId, ex);
			}
		}
	}

	protected void doSyncInLock(int batchSize, long syncTaskId) {
		List<Long> allCardIds = queryNeedSyncCards();
		if (CollectionUtils.isEmpty(allCardIds)) {
			return;
		}

		// 创建卡片批次同步分录
		List<Tuple<Long, List<Long>>> batchEntry = BookSyncTaskHelper.createBatchEntry(syncTaskId, getEntityKey(), allCardIds, batchSize);
		// One entry runs in this thread with a null latch; otherwise each entry runs on the
		// FA_DEPRE_EDIT pool and the latch, sized to the entry count, blocks until every batch
		// task counts down.
		if (batchEntry.size() == 1) {
			// 卡片数少只执行一个批次，无需多线程
			Long entryId = batchEntry.get(0).item1;
			AbstractBatchCardSyncTask batchTask = AbstractBatchCardSyncTask.createBatchTask(context, entryId,
					getEntityKey(), null);
			batchTask.setCardIds(allCardIds);
			batchTask.run();
		} else {
			// 多卡片卡片多线程同时执行
			CountDownLatch cdl = new CountDownLatch(batchEntry.size());
			for (Tuple<Long, List<Long>> entryTpl : batchEntry) {
				AbstractBatchCardSyncTask batchTask = AbstractBatchCardSyncTask.createBatchTask(context, entryTpl.item1,
						getEntityKey(), cdl);
				batchTask.setCardIds(entryTpl.item2);
				ThreadService.execute(batchTask, TaskType.FA_DEPRE_EDIT);
			}
			try {
				cdl.await();
			} catch (InterruptedException e) {
				// Interruption while waiting becomes a business exception, which execute records
				// as a task failure.
				throw new KDBizException(ThrowableHelper.toString(e));
			}
		}
	}
}
