/*
 * Dispatches card synchronisation across organisations and tracks its progress. dispatchFormTask
 * starts a realtime job that runs execute behind a progress form. execute creates one task record
 * and one scheduled business job per organisation, using its own taskId as the batch number. It
 * then polls the batch progress every 400 ms and maps it onto the 10 to 100 percent range. The
 * public batchCreateAsyncTask creates the same per-organisation jobs without progress reporting,
 * using the request trace id as the batch number.
 */
package kd.fi.fa.business.booksync;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.booksync.init.InitBookCardSyncService;
import kd.fi.fa.common.util.ThrowableHelper;

public class BookCardTaskDispatch extends AbstractTask {

	private static final Log logger = LogFactory.getLog(BookCardTaskDispatch.class);

	/**
	 * 30 minutes in milliseconds; execute divides it by the 400 ms poll interval, giving at most
	 * 4,500 polls.
	 */
	private static final int TASK_MAX_LOOP_TIMES = 30 * 60 * 1000;

	@Override
	public void execute(RequestContext context, Map<String, Object> params) throws KDException {
		String syncType = (String) params.get("syncType");
		BookSyncTypeEnum syncTypeE = BookSyncTypeEnum.fromVal(syncType);
		List<Object> orgIdList = (List<Object>) params.get("orgIds");
		// Ids may arrive as any type; each is parsed from its string form, and the set drops
		// duplicates.
		Set<Long> orgIds = orgIdList.stream().map(o -> Long.parseLong(o.toString())).collect(Collectors.toSet());
		long destDepreuse = (Long) ObjectConverter.convert(params.get("destDepreuse"), Long.class, false);
		long periodId = (Long) ObjectConverter.convert(params.get("periodId"), Long.class, false);
		try {
			this.feedbackProgress(5, ResManager.loadKDString("正在按组织创建分批任务。",
					"BookCardTaskDispatch_3", "fi-fa-business"), null);
			batchCreateAsyncTask(taskId, syncTypeE, orgIds, destDepreuse, periodId);
			this.feedbackProgress(10, ResManager.loadKDString("正在执行同步任务", "BookCardTaskDispatch_4",
					"fi-fa-business"), null);
			int loopTimes = (int) (TASK_MAX_LOOP_TIMES / 400L);
			while (!this.isStop() && loopTimes > 0) {
				Thread.sleep(400L);
				loopTimes--;
				// The second argument tells the helper whether only one organisation is being
				// synced.
				int process = BookSyncTaskHelper.queryBatchTaskProcess(taskId, orgIds.size() == 1);
				if (process >= 100) {
					break;
				}
				// Scales batch progress into the 10 to 100 range left after setup: a batch
				// progress of 50 gives 10 + 50 * 90 / 100 = 55.
				this.feedbackProgress(10 + process * 90 / 100, ResManager.loadKDString("正在加速同步中",
						"BookCardTaskDispatch_5", "fi-fa-business"), null);
			}
			// The counter reaches 0 only when polling ran out rather than breaking on completion,
			// so progress is read once more before a timeout is reported.
			if (loopTimes <= 0) {
				// 30分钟后同步失败
				int process = BookSyncTaskHelper.queryBatchTaskProcess(taskId, orgIds.size() == 1);
				if (process < 100) {
					throw new KDBizException(ResManager.loadKDString("同步任务执行超时，请稍后检查同步数据是否完成。",
							"BookCardTaskDispatch_8", "fi-fa-business"));
				}
			}

		} catch (Exception ex) {
			// Every failure, including the timeout, is logged and rethrown as a KDBizException
			// that carries the original stack text.
			logger.warn("同步任务异常", ex);
			String msg = ResManager.loadKDString("同步任务异常", "BookCardTaskDispatch_7", "fi-fa-business");
			throw new KDBizException(msg + ThrowableHelper.toString(ex));
		}
	}

	@Override
	protected void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
		super.feedbackProgress(progress, desc, customData);
	}

	/**
	 * 由表单调度
	 */
	public static void dispatchFormTask(IFormView formView, Map<String, Object> customParams, CloseCallBack callBack) {
		// customParams become the parameters that execute reads, so they must hold syncType,
		// orgIds, destDepreuse and periodId; the job gets a fresh global id and cannot be stopped.
		JobInfo jobInfo = new JobInfo();
		// 设置 AppId
		jobInfo.setAppId("fa");
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setRunByLang(RequestContext.get().getLang());
		// 设置名称
		jobInfo.setlName(new LocaleString(
				ResManager.loadKDString("数据同步", "BookCardTaskDispatch_6", "fi-fa-business")));
		long batchNo = DB.genGlobalLongId();
		jobInfo.setId("" + batchNo);
		jobInfo.setTaskClassname(BookCardTaskDispatch.class.getName());
		jobInfo.setCanStop(false);// 无法停止
		jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
		jobInfo.setParams(customParams);
		// 构建定时调度任务表单参数
		JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
		// 表单页面是否可以后台执行
		clientJobInfo.setCanBackground(true);
		// 表单页面是否显示停止按钮
		clientJobInfo.setCanStop(false);
		// 页面关闭的回调函数，参数类型:CloseCallBack
		clientJobInfo.setCloseCallBack(callBack);
		// 任务执行结束后，表单上执行结果信息渲染插件
		clientJobInfo.setClickClassName("kd.fi.fa.formplugin.booksync.AsyncTaskClick");
		// 调度定时调度任务表单界面
		JobForm.dispatch(clientJobInfo, formView);
	}

	/**
	 * 外部页面调度（不显式同步进度）
	 */
	public static void batchCreateAsyncTask(BookSyncTypeEnum syncType, Set<Long> orgIds, long destDepreuse,
			long periodId) {
		// The trace id serves as the batch number, so tasks created in the same request share it.
		String traceId = RequestContext.get().getTraceId();
		batchCreateAsyncTask(traceId, syncType, orgIds, destDepreuse, periodId);
	}

	private static void batchCreateAsyncTask(String batchNo, BookSyncTypeEnum syncType, Set<Long> orgIds,
			long destDepreuse, long periodId) {
		// Rejects the whole request if any of the organisations already has an unfinished task of
		// this sync type.
		Set<Long> execOrgSet = BookSyncTaskHelper.existsUnFinishedTask(syncType, orgIds);
		if (!execOrgSet.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("存在正在同步中的组织，不可重复操作。",
					"BookCardTaskDispatch_1", "fi-fa-business"));
		}
		Long convertRule = null;
		// Every type except BILL looks up an enabled fa_card_fin to fa_card_fin field mapping; if
		// none exists, convertRule stays null and the sync service skips loading it.
		if (BookSyncTypeEnum.BILL != syncType) {
			DynamicObject filedConvertRule = QueryServiceHelper.queryOne("fa_billfieldmapping", "id",
					new QFilter[] { new QFilter("targetobj", "=", "fa_card_fin"),
							new QFilter("sourcebill", "=", "fa_card_fin"),
							new QFilter("isenable", "=", true) });
			if (filedConvertRule != null) {
				convertRule = filedConvertRule.getLong("id");
			}
		}

		// Task creation and job dispatch share one transaction, and any exception marks it for
		// rollback before being rethrown.
		try (TXHandle h = TX.required()) {
			try {
				Map<Long, DynamicObject> orgTaskMap = BookSyncTaskHelper.batchCreateTask(batchNo, syncType, orgIds,
						destDepreuse, periodId);

				for (Map.Entry<Long, DynamicObject> orgTask : orgTaskMap.entrySet()) {
					JobInfo job = new JobInfo();
					long taskId = orgTask.getValue().getLong("id");
					// The job id equals the task record id, which is also passed as the taskId
					// parameter.
					job.setId("" + taskId);
					job.setAppId("fa");
					job.setRunByUserId(RequestContext.get().getCurrUserId());
					job.setJobType(JobType.BIZ);
					job.setRunByLang(RequestContext.get().getLang());
					job.setName(syncType.getDisplayName());
					if (BookSyncTypeEnum.INIT == syncType) {
						job.setTaskClassname(InitBookCardSyncService.class.getName());
					} else if (BookSyncTypeEnum.PERIOD == syncType) {
						
					}
					// 自定义参数
					Map<String, Object> paramMap = new HashMap<>();
					paramMap.put("taskId", "" + taskId);
					paramMap.put("syncType", syncType.name());
					paramMap.put("orgId", orgTask.getKey());
					paramMap.put("srcDepreuse", orgTask.getKey());
					paramMap.put("destDepreuse", destDepreuse);
					paramMap.put("periodId", periodId);
					paramMap.put("convertRule", convertRule);
					job.setParams(paramMap);
					JobClient.dispatch(job);
				}
			} catch (Exception ex) {
				h.markRollback();
				throw ex;
			}
		}
	}

}
