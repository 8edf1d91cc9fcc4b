/*
 * Error codes for closing and reopening asset periods, each built once as an interface constant
 * from a code string and a localized message. AT_ENABLE_PERIOD and HAS_UNAUDIT_BIZ messages are
 * templates with one %s placeholder; the rest take no argument.
 */
package kd.fi.fa.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * description: close error code.<br>
 */
public interface PeriodCloseErrorCode {

	/**
	 * 查询相邻期间出错
	 */
	ErrorCode  PERIOD_ERROR=FaErrorCodeUtil.create("PERIOD_ERROR",ResManager.loadKDString("查询相邻期间出错。","PeriodCloseErrorCode_0","fi-fa-business"));

	/**
	 * 在资产账簿下面还从未结过账，不允许反结账。
	 */
	ErrorCode  AT_ENABLE_PERIOD=FaErrorCodeUtil.create("AT_ENABLE_PERIOD",ResManager.loadKDString("在资产账簿“%s”下面还从未结过账，不允许反结账。","PeriodCloseErrorCode_1","fi-fa-business"));

	/**
	 * 当前所选账簿下还有未审核的卡片
	 */
	ErrorCode  HAS_UNAUDIT_BIZ=FaErrorCodeUtil.create("HAS_UNAUDIT_BIZ",ResManager.loadKDString("当前所选账簿下还有“%s”未审核的卡片，操作失败。","PeriodCloseErrorCode_2","fi-fa-business"));

	/**
	 * 当前所选账簿下工作量未录入
	 */
	ErrorCode  NO_WORKLOAD=FaErrorCodeUtil.create("NO_WORKLOAD",ResManager.loadKDString("当前所选账簿下工作量未录入，操作失败。","PeriodCloseErrorCode_3","fi-fa-business"));

    /**
     * 月结出错。
     */
    ErrorCode CLOSE_PERIOD = FaErrorCodeUtil.create("CLOSE_PERIOD", ResManager.loadKDString("月结出错。", "PeriodCloseErrorCode_4", "fi-fa-business"));

    /**
     * Same close failure as CLOSE_PERIOD, but its message tells the user to handle it from the
     * asset home page.
     */
    ErrorCode CLOSE_PERIOD_BIZ = FaErrorCodeUtil.create("CLOSE_PERIOD_BIZ", ResManager.loadKDString("月结出错，请在资产首页处理。", "PeriodCloseErrorCode_5", "fi-fa-business"));

	/**
	 * Failure while reversing a period close; its message has no placeholder.
	 */
	ErrorCode UNCLOSE_PERIOD=FaErrorCodeUtil.create("UNCLOSE_PERIOD", ResManager.loadKDString("反月结出错。","PeriodCloseErrorCode_6","fi-fa-business"));
}
