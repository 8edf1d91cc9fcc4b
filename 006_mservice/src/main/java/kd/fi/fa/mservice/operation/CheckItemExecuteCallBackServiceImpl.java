/*
 * Runs period-close check items for fixed assets from a JSON request: the string is parsed into an
 * execution parameter, handed to the shared close-period check executor, and the result is
 * returned as JSON. Empty input returns null without running anything; any failure is logged and
 * rethrown as a business exception that carries the original message.
 */
package kd.fi.fa.mservice.operation;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fcm.CheckExecutionResult;
import kd.bos.ext.fi.fcm.CheckItemExecutionParam;
import kd.bos.ext.fi.fcm.ClosePeriodCheckExecutor;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * 固定资产执行结账检查项服务.
 */
public class CheckItemExecuteCallBackServiceImpl {
	private static final Log LOG = LogFactory.getLog(CheckItemExecuteCallBackServiceImpl.class);

	public String executeCheckItems(String param) {
		try {
			LOG.info("execute check items with param:" + param);
			if (StringUtils.isEmpty(param)) {
				return null;
			}
			CheckItemExecutionParam executionParam = JSONUtils.cast(param, CheckItemExecutionParam.class);
			CheckExecutionResult executionResult = ClosePeriodCheckExecutor.instance.execute(executionParam);
			return JSONUtils.toString(executionResult);
		} catch (Exception e) {
			String msg = String.format(ResManager.loadKDString("结账检查项执行微服务异常：%s。", "CheckItemExecuteCallBackServiceImpl_0", "fi-fa-mservice", new Object[0]), e.getMessage());
			LOG.error(msg, e);
			throw new KDBizException(msg);
		}

	}
}
