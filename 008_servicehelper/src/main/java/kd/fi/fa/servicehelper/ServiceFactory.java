/*
 * Maps short service keys to fully qualified implementation class names and turns a key into a
 * service object on demand. A static initializer fills one shared HashMap once, when the class is
 * initialized, and after that the shown code only reads it. getService looks the key up and throws
 * a RuntimeException with a localized message when the key is absent. Otherwise it passes the
 * class name to the platform's TypesContainer, which produces the instance. Classes are named as
 * plain strings, so nothing is loaded or checked until a key is requested, and each caller
 * receives an Object to cast to the interface it expects.
 */
package kd.fi.fa.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

/**
 * Static-only registry: it holds no per-instance state, and every lookup goes through getService.
 * Adding a service means one more put in the static block below, with a key no other entry uses,
 * because a later put for an existing key replaces the earlier class name without any warning.
 */
public class ServiceFactory {

  /**
   * The key is the name callers pass to getService, and the value is the binary class name handed
   * to TypesContainer. Keys are compared exactly and case-sensitively, so "faCardListService"
   * would miss the entry stored as "FaCardListService". A HashMap keeps no insertion order, so
   * entries can be grouped under any heading. Only a repeated key changes the result, and then the
   * last put wins.
   */
  private static Map<String, String> serviceMap = new HashMap<>();

  static {
    // 业务
    // 变动单Service接口实现类
    serviceMap.put("ChangeBillOpService", "kd.fi.fa.mservice.operation.ChangeBillOpServiceImpl");

    // 固定资产卡片审核，检查 业务组织、核算组织、会计政策间是否存在一一对应的关系
    serviceMap.put("FaOrgBizChecker", "kd.fi.fa.mservice.org.FaOrgBizChecker");

    // 检查固定资产的使用资产组织、核算资产组织一致性
    serviceMap.put("FaAssetOrgBizChecker", "kd.fi.fa.mservice.org.FaAssetOrgBizChecker");

    // 升级
    // 变动单数据校验 升级服务
    serviceMap.put("FaChangeBillUpgradeServices",
        "kd.fi.fa.upgradeservice.FaChangeBillUpgradeServices");

    // 变动单初始化但存量累计折原值发生变动问题升级服务
    serviceMap.put("FaFinCardOriginalvalChgUpgradeServices",
        "kd.fi.fa.upgradeservice.FaFinCardOriginalvalChgUpgradeServices");

    // 研究应用审批通过的折旧拆分单中的拆分明细数据未更新升级服务
    serviceMap.put("FaDepreSplitDetailUpgradeService",
        "kd.fi.fa.upgradeservice.FaDepreSplitDetailUpgradeService");

    // 初始化动态属性所关联的卡片字段名称不存在升级服务
    serviceMap.put("FaDynamicCardUpgradeService",
        "kd.fi.fa.upgradeservice.FaDynamicCardUpgradeService");

    // 卡片动态属性多语字段更新升级服务
    serviceMap.put("FaCardRealLangUpgradeServices",
        "kd.fi.fa.upgradeservice.FaCardRealLangUpgradeServices");

    // 计提减值、处置中分录：计提累计存量减值准备金额、调整-累计存量减值、本期减值
    // 3个字段单据头汇率 和 累计存量减值准备原币金额、计提累计存量减值准备原币金额、本期减值准备原币金额的顺序没有和字段id顺序保持一致
    serviceMap.put("FaClrDepreAmountUpgradeService",
        "kd.fi.fa.upgradeservice.FaClrDepreAmountUpgradeService");

    // V1系统分摊、启用累计存量汇总的升级服务
    serviceMap.put("FaSpiltSumUpdateNewFidServices",
        "kd.fi.fa.upgradeservice.FaSpiltSumUpdateNewFidServices");

    // 检查项执行回调服务
    serviceMap.put("CheckItemExecuteCallBackService",
        "kd.fi.fa.mservice.operation.CheckItemExecuteCallBackServiceImpl");

    // 参数升级服务
    serviceMap.put("FaSetSysParamsService", "kd.fi.fa.upgradeservice.FaSetSysParamsService");

    // 折旧拆分
    serviceMap.put("FaDepreSplitService", "kd.fi.fa.mservice.depresplit.FaDepreSplitServiceImpl");

    // 资产类别升级服务
    serviceMap.put("FaAssetcatgoryUpgradeService",
        "kd.fi.fa.upgradeservice.FaAssetcatgoryUpgradeService");

    // 存放地资源启用组织兼容升级服务FaStorePlaceUpgradeService
    serviceMap.put("FaStorePlaceUpgradeService",
        "kd.fi.fa.upgradeservice.FaStorePlaceUpgradeService");

    // 使用状态升级服务
    serviceMap.put("FaUseStatusUpgradeService",
        "kd.fi.fa.upgradeservice.FaUseStatusUpgradeService");

    // 采购单升级服务
    serviceMap.put("FaPurchaseBillUpgradeService",
        "kd.fi.fa.upgradeservice.FaPurchaseBillUpgradeService");

    // 实物卡片升级
    serviceMap.put("FaRealCardUpgradeService",
        "kd.fi.fa.upgradeservice.FaRealCardUpgradeService");

    // 财务卡片升级
    serviceMap.put("FaFinCardUpgradeService",
        "kd.fi.fa.upgradeservice.FaFinCardUpgradeService");

    // 处置单升级
    serviceMap.put("FaClearBillUpgradeService",
        "kd.fi.fa.upgradeservice.FaClearBillUpgradeService");

    // 初始化卡片升级
    serviceMap.put("FaFinInitCardUpgradeService",
        "kd.fi.fa.upgradeservice.FaFinInitCardUpgradeService");

    // 实物卡片初始化升级服务
    serviceMap.put("FaRealCardInitUpgradeService",
        "kd.fi.fa.upgradeservice.FaRealCardInitUpgradeService");

    // 折旧调整单升级服务
    serviceMap.put("FaDepreAdjustBillUpgradeService",
        "kd.fi.fa.upgradeservice.FaDepreAdjustBillUpgradeService");

    // 折旧拆分升级服务
    serviceMap.put("FaDepreSplitSetUpUpgradeService",
        "kd.fi.fa.upgradeservice.FaDepreSplitSetUpUpgradeService");

    // The key and the simple class name are the same here. The value must still be the full
    // package path, because only that string reaches TypesContainer.
    serviceMap.put("FaRealcardPriceUpgradeServices",
        "kd.fi.fa.upgradeservice.FaRealcardPriceUpgradeServices");

    // 资产减值
    serviceMap.put("FaAssetDevalueCurrencyUpgradeService",
        "kd.fi.fa.upgradeservice.FaAssetDevalueCurrencyUpgradeService");

    // 调出单
    serviceMap.put("FaDispatchBillUpgradeService",
        "kd.fi.fa.upgradeservice.FaDispatchBillUpgradeService");

    // 融资服务
    serviceMap.put("FaLeaseTransitionPlanUpgradeService", "kd.fi.fa.upgradeservice.FaLeaseTransitionPlanUpgradeService");
    // Grouped under the financing heading with the entry above.
    // getService("FaRentSettleBillNoUpgradeService") resolves to
    // kd.fi.fa.upgradeservice.FaRentSettleBillNoUpgradeService.
    serviceMap.put("FaRentSettleBillNoUpgradeService", "kd.fi.fa.upgradeservice.FaRentSettleBillNoUpgradeService");
    serviceMap.put("FaLeasePayRuleTaxUpgradeService", "kd.fi.fa.upgradeservice.FaLeasePayRuleTaxUpgradeService");

    // 固定资产工程交接单
    serviceMap.put("FaEngineerBillUpgradeService",
        "kd.fi.fa.upgradeservice.FaEngineerBillUpgradeService");

    // 折旧单据升级
    serviceMap.put("FaDepreUpgradeService",
        "kd.fi.fa.upgradeservice.FaDepreUpgradeService");

    // 折旧调整单币别升级
    serviceMap.put("FaDepreAdjustCurrencyUpgradeService",
        "kd.fi.fa.upgradeservice.FaDepreAdjustCurrencyUpgradeService");

    // 财务卡片模板还需要升级一下，注意下面'原值'、'原币'、'来源'三个字段的字段编码需要与新模板保持一致
    serviceMap.put("FaFinCardImportTemplateUpgradeService",
        "kd.fi.fa.upgradeservice.FaFinCardImportTemplateUpgradeService");

    // 采购发票升级
    serviceMap.put("FaPurchaseBillUpgradeFinInfoService",
        "kd.fi.fa.upgradeservice.FaPurchaseBillUpgradeFinInfoService");

    // 采购单升级
    serviceMap.put("FaPurchaseUpgradeExchangeTableService",
        "kd.fi.fa.upgradeservice.FaPurchaseUpgradeExchangeTableService");

    // This entry has no heading comment, yet it is looked up like every other one.
    // getService("FaRealCardAndBusByClearUpgradeService") returns whatever TypesContainer yields
    // for kd.fi.fa.upgradeservice.FaRealCardAndBusByClearUpgradeService.
    serviceMap.put("FaRealCardAndBusByClearUpgradeService",
        "kd.fi.fa.upgradeservice.FaRealCardAndBusByClearUpgradeService");

    // 资产领用单升级服务
    serviceMap.put("FaRequisitionUpgrade", "kd.fi.fa.upgradeservice.FaRequisitionUpgrade");

    // 升级计息详情分录利息日利率至利息利率预留字段中
    serviceMap.put("FaInterestDetailEntryDailyRateUpgradeService",
        "kd.fi.fa.upgradeservice.FaInterestDetailEntryDailyRateUpgradeService");

    // 累计折旧费用化变动升级
    serviceMap.put("FaAssetChangeBillItemUpgradeService",
        "kd.fi.fa.upgradeservice.FaAssetChangeBillItemUpgradeService");

    // 支付计划币别
    serviceMap.put("FaPayPlanCurrencyUpgradeService",
        "kd.fi.fa.upgradeservice.FaPayPlanCurrencyUpgradeService");

    // 删除固定资产变动单
    serviceMap.put("DeleteAssetChangeBillService",
        "kd.fi.fa.business.service.DeleteAssetChangeBillServiceImpl");

    // 固定资产变动单生成
    serviceMap.put("AssetChangeBillGenService",
        "kd.fi.fa.business.service.AssetChangeBillGenServiceImpl");

    // 控制策略
    serviceMap.put("FaCtrlStrategyUpgradeService",
        "kd.fi.fa.upgradeservice.FaCtrlStrategyUpgradeService");

    // 升级拆分后资产名称
    serviceMap.put("FaSplitAftAssetNameUpgradeService",
        "kd.fi.fa.upgradeservice.FaSplitAftAssetNameUpgradeService");

    // 历史版本业务单据已生成的凭证更新至生效的IEP序列中
    serviceMap.put("FaUpgradeRentSettleToIepService",
        "kd.fi.fa.upgradeservice.FaUpgradeRentSettleToIepService");

    // 升级历史版本资产拆分单，指定拆分行类型
    serviceMap.put("FaDepreSplitSchemaUpgradeService",
        "kd.fi.fa.upgradeservice.FaDepreSplitSchemaUpgradeService");

    // 已审核但未生成合同/计划并且有有效且启用且为UCF的合同的租赁单据补偿生成合同/计划/关系botp关系
    serviceMap.put("FaInitLeaseContractBotpUpgradeService",
        "kd.fi.fa.upgradeservice.FaInitLeaseContractBotpUpgradeService");

    // 反写权限控制到处置单
    serviceMap.put("FaClearBillPermissionUpgradeService",
        "kd.fi.fa.upgradeservice.FaClearBillPermissionUpgradeService");

    // 反写权限从处置申请到处置单
    serviceMap.put("FaClearApplyPermissionUpgradeService",
        "kd.fi.fa.upgradeservice.FaClearApplyPermissionUpgradeService");

    // 升级补租赁负债期末余额平衡操作
    serviceMap.put("FaFixLeaseLiabBalanceService",
        "kd.fi.fa.upgradeservice.FaFixLeaseLiabBalanceService");

    // This key and the next one use the same names as their classes. Renaming either class means
    // changing its key here and in every caller that passes it, otherwise getService throws for
    // the old key.
    serviceMap.put("FaDepreSumAssTypeEntryUpgradeService",
        "kd.fi.fa.upgradeservice.FaDepreSumAssTypeEntryUpgradeService");

    serviceMap.put("FaDepreSplitDetailEntryCopyFieldsUpgradeService",
        "kd.fi.fa.upgradeservice.FaDepreSplitDetailEntryCopyFieldsUpgradeService");

    //更新折旧调整单单据号规则
    serviceMap.put("FaDepreAdjustAddBillNoUpgradeService",
        "kd.fi.fa.upgradeservice.FaDepreAdjustAddBillNoUpgradeService");
    // Each key in this run is written on one line. The first two map to classes with the same
    // simple name. The following eight map to classes ending in Impl, so callers must pass the key
    // without that suffix.
    serviceMap.put("FaLeaseRentSettlePermissionUpgradeService", "kd.fi.fa.upgradeservice.FaLeaseRentSettlePermissionUpgradeService");
    serviceMap.put("FaLeasePayPlanPermissionUpgradeService", "kd.fi.fa.upgradeservice.FaLeasePayPlanPermissionUpgradeService");
    serviceMap.put("FaLeaseChangePermFromAddNewUpgradeService", "kd.fi.fa.upgradeservice.FaLeaseChangePermFromAddNewUpgradeServiceImpl");
    serviceMap.put("FaLeaseChangePermFromViewUpgradeService", "kd.fi.fa.upgradeservice.FaLeaseChangePermFromViewUpgradeServiceImpl");
    serviceMap.put("FaLeaseChangePermToDeleteAssetChgUpgradeService", "kd.fi.fa.upgradeservice.FaLeaseChangePermToDeleteAssetChgUpgradeServiceImpl");
    serviceMap.put("FaLeaseChangePermToGenAssetChgUpgradeService", "kd.fi.fa.upgradeservice.FaLeaseChangePermToGenAssetChgUpgradeServiceImpl");
    serviceMap.put("FaLeaseContractPermFromAddNewUpgradeService", "kd.fi.fa.upgradeservice.FaLeaseContractPermFromAddNewUpgradeServiceImpl");
    serviceMap.put("FaLeaseContractPermFromRentSettleUpgradeService", "kd.fi.fa.upgradeservice.FaLeaseContractPermFromRentSettleUpgradeServiceImpl");
    serviceMap.put("FaLeaseContractPermFromRentUnSettleUpgradeService", "kd.fi.fa.upgradeservice.FaLeaseContractPermFromRentUnSettleUpgradeServiceImpl");
    serviceMap.put("FaLeaseContractPermFromViewUpgradeService", "kd.fi.fa.upgradeservice.FaLeaseContractPermFromViewUpgradeServiceImpl");

    //更新计提减值单单据号规则
    serviceMap.put("FaAssetDevalueBillNoUpgradeService",
        "kd.fi.fa.upgradeservice.FaAssetDevalueBillNoUpgradeService");

    // 智能预置批处理升级服务
    serviceMap.put("FaIntellPresetUpgradeService",
        "kd.fi.fa.upgradeservice.FaIntellPresetUpgradeService");

    //更新计提减值单单据号规则
    serviceMap.put("FaAssetDevalueBillNoUpgradeService",
        "kd.fi.fa.upgradeservice.FaAssetDevalueBillNoUpgradeService");

    serviceMap.put("FaHisFinIsneeddepreUpgradeService",
        "kd.fi.fa.upgradeservice.FaHisFinIsneeddepreUpgradeService");
    // 按钮对应权限数据反写升级服务
    serviceMap.put("FaButtonPermissionUpgradeService",
        "kd.fi.fa.upgradeservice.FaButtonPermissionUpgradeService");

    // 更新资产操作权限中权限项数据
    serviceMap.put("FaUpdatePermissionItemUpgradeService",
        "kd.fi.fa.upgradeservice.FaUpdatePermissionItemUpgradeService");

    // 变动单反写MasterId
    serviceMap.put("FaChangeBillUpdateMasterIdUpgradeService",
        "kd.fi.fa.upgradeservice.masteridupgrade.FaChangeBillUpdateMasterIdUpgradeService");

    // 资产处置单反写MasterId
    serviceMap.put("FaClearBillUpdateMasterIdUpgradeService",
        "kd.fi.fa.upgradeservice.masteridupgrade.FaClearBillUpdateMasterIdUpgradeService");

    // 计提减值单反写MasterId
    serviceMap.put("FaDevalueBillUpdateMasterIdUpgradeService",
        "kd.fi.fa.upgradeservice.masteridupgrade.FaDevalueBillUpdateMasterIdUpgradeService");

    // 财务卡片反写MasterId
    serviceMap.put("FaFinCardUpdateMasterIdUpgradeService",
        "kd.fi.fa.upgradeservice.masteridupgrade.FaFinCardUpdateMasterIdUpgradeService");

    // 拆分单反写MasterId
    serviceMap.put("FaSplitBillUpdateMasterIdUpgradeService",
        "kd.fi.fa.upgradeservice.masteridupgrade.FaSplitBillUpdateMasterIdUpgradeService");
    // 资产列表列表查询服务
    serviceMap.put("FaCardListService", "kd.fi.fa.mservice.query.FaCardListServiceImpl");

    // 升级服务：更换业务组织升级服务
    serviceMap.put("FaChangeModeOrgUpgradeService", "kd.fi.fa.upgradeservice.FaChangeModeOrgUpgradeService");
    // 处置单创建资产组织相关字段的多语字段
    serviceMap.put("FaApiMulLanguageUpgradeService", "kd.fi.fa.upgradeservice.FaApiMulLanguageUpgradeService");

    // 升级盘点记录卡片状态至卡片使用状态
    serviceMap.put("FaInventoryRecordUpgradeService",
        "kd.fi.fa.upgradeservice.FaInventoryRecordUpgradeService");

    // The digit inside this key is part of both the key and the class name, and it must be written
    // exactly as shown when calling getService.
    serviceMap.put("FaChangeType4CostCenterUpgradeService",
        "kd.fi.fa.upgradeservice.FaChangeType4CostCenterUpgradeService");

    // 折旧拆分明细固定条件查询服务
    serviceMap.put("FaDepreciationRptQueryService",
        "kd.fi.fa.mservice.FaDepreciationRptQueryServiceImpl");

    // 更新实物卡片补录原值和建账原值升级服务
    serviceMap.put("FaRealCardOriginalDataUpgradeService",
        "kd.fi.fa.upgradeservice.FaRealCardOriginalDataUpgradeService");

    // 升级租赁单据状态为获取到的状态
    serviceMap.put("LeaseRentSettleStatusUpgradeService", "kd.fi.fa.upgradeservice.LeaseRentSettleStatusUpgradeService");

    serviceMap.put("FaLeaseInit4AssetBookUpgradeService", "kd.fi.fa.upgradeservice.FaLeaseInit4AssetBookUpgradeService");

    // This key and the next three differ from their class names: each key ends in Service while
    // its class ends in ServiceImpl. For example, getService("FaUpdateLeaseInterestDetailService")
    // loads kd.fi.fa.upgradeservice.FaUpdateLeaseInterestDetailServiceImpl.
    serviceMap.put("FaUpdateLeaseRentSettlePeriodService", "kd.fi.fa.upgradeservice.FaUpdateLeaseRentSettlePeriodServiceImpl");

    serviceMap.put("FaUpdateLeaseInterestDetailService", "kd.fi.fa.upgradeservice.FaUpdateLeaseInterestDetailServiceImpl");

    serviceMap.put("FaUpdateLeaseInterestVersionService", "kd.fi.fa.upgradeservice.FaUpdateLeaseInterestVersionServiceImpl");

    serviceMap.put("FaSortTerminaLeaseInterestEntryService", "kd.fi.fa.upgradeservice.FaSortTerminaLeaseInterestEntryServiceImpl");

    // 解锁实物卡片状态
    serviceMap.put("FaModiRealStatusService", "kd.fi.fa.mservice.lock.FaModiRealStatusServiceImpl");

    // 升级盘盈分录字段审核组织的依赖
    serviceMap.put("FaInvidiffererentryUpgradeService", "kd.fi.fa.upgradeservice.FaInvidiffererentryUpgradeService");

    // 升级租赁期限调整身上单据租赁期间开始日期不准确
    serviceMap.put("FaLeaseTermRecordsUpgradeService",
        "kd.fi.fa.upgradeservice.FaLeaseTermRecordsUpgradeService");

    // 解锁实物资产卡片状态
    serviceMap.put("FaModiRealStatusService", "kd.fi.fa.mservice.lock.FaModiRealStatusServiceImpl");

    // 历史固定资产图片挂载“附件”升级服务
    serviceMap.put("FaFileServicePictureUploadService",
        "kd.fi.fa.upgradeservice.FaFileServicePictureUploadServiceImpl");

    // 升级闲置变动记录期间字段
    serviceMap.put("FaStartBusyRecordPeriodUpgradeService",
        "kd.fi.fa.upgradeservice.FaStartBusyRecordPeriodUpgradeService");

    // 注册升级服务
    serviceMap.put("FaPurchaseAssetNameUpgradeService",
        "kd.fi.fa.upgradeservice.FaPurchaseAssetNameUpgradeService");

    // 实物卡片升级数据到2.0
    serviceMap.put("FaCardVersion2UpgradeService", "kd.fi.fa.upgradeservice.FaCardVersion2UpgradeService");
    // 资产拆分单更新实物卡片MasterID
    serviceMap.put("FaSplitRealMasterIDUpgrade", "kd.fi.fa.upgradeservice.FaSplitRealMasterIDUpgrade");

    // 分摊制进入启用后升级服务，更新资产拆分单(待计提折旧=已审核、已折旧=已审核)的累计折旧回写字段为相应数据
    serviceMap.put("SplitBillDataWriteBackUpgradeService",
        "kd.fi.fa.upgradeservice.SplitBillDataWriteBackUpgradeService");

    // 已提交、已审核的拆分单是否生成凭证数据是0数据
    serviceMap.put("SplitBillUpdateVoucherFlagUpgradeService",
        "kd.fi.fa.upgradeservice.SplitBillUpdateVoucherFlagUpgradeService");

    // 升级原因单据类型bizlock
    serviceMap.put("FaAssetSplitBizLockUpgradeService",
        "kd.fi.fa.upgradeservice.FaAssetSplitBizLockUpgradeService");

    // This entry and the three after it have no comments of their own. Each key matches its
    // class's simple name in kd.fi.fa.upgradeservice.
    serviceMap.put("FaAssetBookNameAndNumberUpgradeService", "kd.fi.fa.upgradeservice.FaAssetBookNameAndNumberUpgradeService");

    serviceMap.put("FaClearApplyBillGenClearBillUpgradeService", "kd.fi.fa.upgradeservice.FaClearApplyBillGenClearBillUpgradeService");

    serviceMap.put("FaAssetFinEntryDataUpgradeService", "kd.fi.fa.upgradeservice.FaAssetFinEntryDataUpgradeService");

    serviceMap.put("FaWorkLoadBillParamUpgradeService", "kd.fi.fa.upgradeservice.FaWorkLoadBillParamUpgradeService");

    // 升级固定资产减免字段图标及竖线
    serviceMap.put("FaAssetDrawbackUpgradeService",
        "kd.fi.fa.upgradeservice.FaAssetDrawbackUpgradeService");

    // 参数：将按会计科目精细管理参数插入到新增参数中（acctassistidenable）
    serviceMap.put("FaParamAcctAssistIdEnableInsertService",
        "kd.fi.fa.upgradeservice.FaParamAcctAssistIdEnableInsertService");

    // 我的资产业务参数
    serviceMap.put("FapParamsService", "kd.fi.fa.mservice.myasset.FapParamsService");

    //增加分录key字段处理
    serviceMap.put("FaAssetDrawbackEntryUpgradeService",
        "kd.fi.fa.upgradeservice.FaAssetDrawbackEntryUpgradeService");

    //升级主页list对象停用
    serviceMap.put("FapHomeUpgradeService", "kd.fi.fa.upgradeservice.FapHomeUpgradeService");

    //变动单导入模板
    serviceMap.put("FaChangeBillImpTemplateUpgradeService", "kd.fi.fa.upgradeservice.FaChangeBillImpTemplateUpgradeService");

    //升级服务：迁移累计折旧费用化变动到累计折旧分摊变动id
    serviceMap.put("FaMonthAccumDepreChg2SplitUpgradeService", "kd.fi.fa.upgradeservice.FaMonthAccumDepreChg2SplitUpgradeService");

    //升级服务：迁移累计折旧费用化变动到累计折旧费用化变动id
    serviceMap.put("FaMonthAccumDepreChg2ClearUpgradeService", "kd.fi.fa.upgradeservice.FaMonthAccumDepreChg2ClearUpgradeService");

    // 拆分单导入模板升级
    serviceMap.put("FaSplitBillImportTemplateUpgradeServiceImpl", "kd.fi.fa.upgradeservice.importtemplate.FaSplitBillImportTemplateUpgradeServiceImpl");

    //实物卡片编码规则
    serviceMap.put("FaRealCardCodeRuleUpgradeService", "kd.fi.fa.upgradeservice.FaRealCardCodeRuleUpgradeService");

    // OCR
    serviceMap.put("FaRealCardScanApi", "kd.fi.fa.mservice.api.FaRealCardScanApi");

    //升级主页初始化参数
    serviceMap.put("FaMainPageInitParamUpgradeService", "kd.fi.fa.upgradeservice.FaMainPageInitParamUpgradeService");

    //升级服务：解决处置申请单的处置明细赋值异常
    serviceMap.put("FaClearDetailBaseBizstatusUpgradeService", "kd.fi.fa.upgradeservice.FaClearDetailBaseBizstatusUpgradeService");

    // Where a put appears in this block does not matter. The map keeps no order, so its position
    // never changes what getService returns for its key.
    serviceMap.put("FaLeaseChangePushStatusUpgradeService", "kd.fi.fa.upgradeservice.FaLeaseChangePushStatusUpgradeService");

    // 变动单增加数据校验项相关升级服务
    serviceMap.put("FaChangeEmptyService", "kd.fi.fa.mservice.changebill.FaChangeEmptyService");
    // This entry shares the heading above with FaChangeEmptyService. That entry points into
    // kd.fi.fa.mservice.changebill rather than the upgrade package, but both are fetched the same
    // way through getService.
    serviceMap.put("FaChangeBillParamUpgradeService", "kd.fi.fa.upgradeservice.FaChangeBillParamUpgradeService");

    // 固定资产rpt中间表更新服务
    serviceMap.put("FaRptMediateQueryServiceImpl",
        "kd.fi.fa.mservice.rptmediate.FaRptMediateQueryServiceImpl");

    //初始化服务：变动单期间月累计折原值变动初始化值
    serviceMap.put("FaInitFinMonthOrigvalChgUpgradeService", "kd.fi.fa.upgradeservice.FaInitFinMonthOrigvalChgUpgradeService");

    //升级租赁单据核定状态
    serviceMap.put("FaLeaseRentSettleUpgradeService", "kd.fi.fa.upgradeservice.FaLeaseRentSettleUpgradeService");

    serviceMap.put("FaDisablePrintTempUpgradeService", "kd.fi.fa.upgradeservice.FaDisablePrintTempUpgradeService");

    //当期生成折旧后根据日期定当期-修改权限添加隐藏条件
    serviceMap.put("FaRentSettleUpdatePermUpgradeService", "kd.fi.fa.upgradeservice.FaRentSettleUpdatePermUpgradeService");

    //当期生成折旧前允许做业务参数
    serviceMap.put("FaCurperiodSplitBizParamUpgradeService", "kd.fi.fa.upgradeservice.FaCurperiodSplitBizParamUpgradeService");

    //财务月结后根据日期定期初-修改权限添加隐藏条件
    serviceMap.put("FaInventDifferUpdatePermUpgradeService", "kd.fi.fa.upgradeservice.FaInventDifferUpdatePermUpgradeService");

    //升级当期生成折旧前不允许做业务参数，增加中间步骤变动单
    serviceMap.put("FaCurperiodSplitBizParamCheckService", "kd.fi.fa.mservice.billparam.FaCurperiodSplitBizParamCheckService");

    //升级闲置/停用的转资业务提示模式的默认值为提示
    serviceMap.put("FaCurPeriodBizPromptingModeUpgradeService", "kd.fi.fa.upgradeservice.FaCurPeriodBizPromptingModeUpgradeService");

    // 单表转面板
    serviceMap.put("FaRootChangeUpgradeService", "kd.fi.fa.upgradeservice.rootchange.FaRootChangeUpgradeService");

    //升级单据时申请已经超限,使用拆分将已经生成的子单据加入白名单
    serviceMap.put("FaIntelliWhiteListUpgradeService", "kd.fi.fa.upgradeservice.FaIntelliWhiteListUpgradeService");

    //升级服务：变动单期间累计折原值变动初始化值
    serviceMap.put("FaMonthOrigvalChgUpgradeService", "kd.fi.fa.upgradeservice.FaMonthOrigvalChgUpgradeService");

    //升级服务：原表单的实物卡片数据迁移至新表单
    serviceMap.put("FaOriRealCardTCUpgradeService", "kd.fi.fa.upgradeservice.FaOriRealCardTCUpgradeService");

    // 升级闲置变动记录中间表id,防止重复升级导致已停用下次再启用无法进行闲置变动记录
    serviceMap.put("FaBusyChgRecordUpgradeService1",
        "kd.fi.fa.upgradeservice.FaBusyChgRecordUpgradeService1");
    // This key points to a query implementation in kd.fi.fa.mservice.query, though it sits among
    // upgrade entries. The key drops the Impl suffix that the class name carries.
    serviceMap.put("FaQueryCurFinOpenService", "kd.fi.fa.mservice.query.FaQueryCurFinOpenServiceImpl");
    //拆分单rpt中间表升级服务
    serviceMap.put("FaSplitBillRptMediateUpgradeService", "kd.fi.fa.upgradeservice.splitbill.FaSplitBillRptMediateUpgradeService");

    //升级服务：财务账簿关闭标准核算账簿的关联状态
    serviceMap.put("FaAssetBookCloseBookUpgradeService",
        "kd.fi.fa.upgradeservice.FaAssetBookCloseBookUpgradeService");

    //升级服务：租赁合同入账日期没有数据，无法完成获取数据，给予补充
    serviceMap.put("FaLeaseContractAccountDateUpgradeService", "kd.fi.fa.upgradeservice.lease.FaLeaseContractAccountDateUpgradeService");

    //升级服务：漏洞，租赁合同的科目
    serviceMap.put("FaLeaseChgAmortPerdUpgradeService", "kd.fi.fa.upgradeservice.FaLeaseChgAmortPerdUpgradeService");

    //升级服务：漏洞，租赁合同计息详情的借方
    serviceMap.put("FaLeaseDebitBalanceUpgradeService", "kd.fi.fa.upgradeservice.FaLeaseDebitBalanceUpgradeService");

    //升级服务：租赁升级2.0，兼容变动单的数据
    serviceMap.put("FaLease2Frm4ChangeBillUpgradeService", "kd.fi.fa.upgradeservice.lease.FaLease2Frm4ChangeBillUpgradeService");

    //升级服务：租赁升级2.0，兼容处置业务的数据
    serviceMap.put("FaLease2Frm4ClearBillUpgradeService", "kd.fi.fa.upgradeservice.lease.FaLease2Frm4ClearBillUpgradeService");

    //升级服务：租赁升级2.0，兼容财务卡片的数据
    serviceMap.put("FaLease2Frm4FinCardUpgradeService", "kd.fi.fa.upgradeservice.lease.FaLease2Frm4FinCardUpgradeService");

    //升级服务：租赁变更下推资产变动单检查项
    serviceMap.put("FaLeaseChangePushAssetChangeBillCheckItemUpgradeService", "kd.fi.fa.upgradeservice.FaLeaseChangePushAssetChangeBillCheckItemUpgradeService");

    // 升级引入引出权限项
    serviceMap.put("FaUpImportExportPermItemUpgradeServiceImpl", "kd.fi.fa.upgradeservice.FaUpImportExportPermItemUpgradeServiceImpl");
    //变动单据体数据相关升级服务
    serviceMap.put("FaChangeBillEntryFieldUpgradeService", "kd.fi.fa.upgradeservice.FaChangeBillEntryFieldUpgradeService");

    //固定资产清单打印服务
    serviceMap.put("AssetListPrintService", "kd.fi.fa.mservice.print.AssetListPrintService");

    // The eight PermItemUpgradeService keys carry their trailing number in both the key and the
    // class name. Each number is a separate entry, and getService resolves no key pattern or
    // wildcard, so one more numbered service needs its own put.
    serviceMap.put("PermItemUpgradeService1","kd.fi.fa.upgradeservice.permitem.PermItemUpgradeService1");
    serviceMap.put("PermItemUpgradeService2","kd.fi.fa.upgradeservice.permitem.PermItemUpgradeService2");
    serviceMap.put("PermItemUpgradeService3","kd.fi.fa.upgradeservice.permitem.PermItemUpgradeService3");
    serviceMap.put("PermItemUpgradeService4","kd.fi.fa.upgradeservice.permitem.PermItemUpgradeService4");
    serviceMap.put("PermItemUpgradeService5","kd.fi.fa.upgradeservice.permitem.PermItemUpgradeService5");
    serviceMap.put("PermItemUpgradeService6","kd.fi.fa.upgradeservice.permitem.PermItemUpgradeService6");
    serviceMap.put("PermItemUpgradeService7","kd.fi.fa.upgradeservice.permitem.PermItemUpgradeService7");
    serviceMap.put("PermItemUpgradeService8","kd.fi.fa.upgradeservice.permitem.PermItemUpgradeService8");
    // These seven AttachPermUpgradeService keys come from the same
    // kd.fi.fa.upgradeservice.permitem package as the entries above. Each one again matches its
    // class name exactly.
    serviceMap.put("AttachPermUpgradeService1","kd.fi.fa.upgradeservice.permitem.AttachPermUpgradeService1");
    serviceMap.put("AttachPermUpgradeService2","kd.fi.fa.upgradeservice.permitem.AttachPermUpgradeService2");
    serviceMap.put("AttachPermUpgradeService3","kd.fi.fa.upgradeservice.permitem.AttachPermUpgradeService3");
    serviceMap.put("AttachPermUpgradeService4","kd.fi.fa.upgradeservice.permitem.AttachPermUpgradeService4");
    serviceMap.put("AttachPermUpgradeService5","kd.fi.fa.upgradeservice.permitem.AttachPermUpgradeService5");
    serviceMap.put("AttachPermUpgradeService6","kd.fi.fa.upgradeservice.permitem.AttachPermUpgradeService6");
    serviceMap.put("AttachPermUpgradeService7","kd.fi.fa.upgradeservice.permitem.AttachPermUpgradeService7");
    // These three point into a deeper subpackage, but keys carry no package part. A key here must
    // still differ from every other key in the whole map, because a second put with an existing
    // key would replace that key's class name.
    serviceMap.put("DhcAttachPermUpgradeService1","kd.fi.fa.upgradeservice.permitem.dhc.DhcAttachPermUpgradeService1");
    serviceMap.put("DhcAttachPermUpgradeService2","kd.fi.fa.upgradeservice.permitem.dhc.DhcAttachPermUpgradeService2");
    serviceMap.put("DhcPermItemUpgradeService1","kd.fi.fa.upgradeservice.permitem.dhc.DhcPermItemUpgradeService1");
  }

  /**
   * Resolves a registered key to a service object with a single map read. Nothing is cached in
   * this class, so each call for the same key goes back to
   * TypesContainer.getOrRegisterSingletonInstance, and that call decides whether callers share one
   * instance. The result is typed Object, so the caller casts it to the interface it expects. A
   * mismatch shows up as a ClassCastException at that cast, not here.
   */
  public static Object getService(String serviceName) {
    // A null serviceName reaches HashMap.get, which accepts a null key. No entry is stored under
    // null, so the result is null and the call ends in the exception below, with "null" in the
    // message.
    String className = serviceMap.get(serviceName);

    // Unknown keys fail here, before a null class name can reach the container. For example,
    // getService("FaCardList") finds no entry, because only "FaCardListService" is registered, so
    // this branch throws.
    if (className == null) {
      // The message template is loaded through ResManager with the resource key ServiceFactory_0
      // and the project name fi-fa-servicehelper. String.format then puts the requested key into
      // its %s placeholder, so the message names the key that was not registered. The exception is
      // unchecked and is not caught here, so it propagates to the caller.
      throw new RuntimeException(String.format(
          ResManager.loadKDString("%s对应的服务实现未找到。", "ServiceFactory_0", "fi-fa-servicehelper", new Object[0]),
          serviceName));
    }

    // Reached only with a non-null class name. This class neither loads nor verifies the string,
    // so a class name mistyped in the static block is not caught by the compiler and goes
    // unnoticed until this call runs for that key.
    return TypesContainer.getOrRegisterSingletonInstance(className);
  }
}
