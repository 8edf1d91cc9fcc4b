/*
 * Validates workload maintenance records on save, one record at a time, adding an error message
 * for each broken rule. Org, depreciation use, period and real card must be filled in. The card's
 * use status and asset policy must both allow depreciation, the asset book must exist, and the
 * record must be in the book's current period; any of these failures ends the record's checks. It
 * then finds the financial card in force for that period and derives the allowed workload range
 * from its amounts. Finally it checks integer values, the range, the depreciation method and
 * future change bills, and each of these adds its own message without stopping.
 */
package kd.fi.fa.opplugin.workload;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.common.util.Fa;

/**
 * desc: 保存工作量维护单校验
 *
 */
public class FaWorkloadSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        // No state is carried between records; each entity is judged on its own data plus lookups.
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject data = entity.getDataEntity();
            DynamicObject org = data.getDynamicObject("org");
            if (org == null) {
                addErrorMessage(entity, ResManager.loadKDString("请填写“核算组织”。", "FaWorkloadSaveValidator_0", "fi-fa-opplugin", new Object[0]));
                continue;
            }
            long orgId = org.getLong("id");
            DynamicObject depreUse = data.getDynamicObject("depreuse");
            if (depreUse == null) {
                addErrorMessage(entity, ResManager.loadKDString("请填写“折旧用途”。", "FaWorkloadSaveValidator_1", "fi-fa-opplugin", new Object[0]));
                continue;
            }
            long depreUseId = depreUse.getLong("id");
            DynamicObject period = data.getDynamicObject("period");
            if (period == null) {
                addErrorMessage(entity, ResManager.loadKDString("请填写“期间”。", "FaWorkloadSaveValidator_2", "fi-fa-opplugin", new Object[0]));
                continue;
            }
            long periodId = period.getLong("id");
            DynamicObject realCard = data.getDynamicObject("realcard");
            if (realCard == null) {
                addErrorMessage(entity, ResManager.loadKDString("请填写“资产编码”。", "FaWorkloadSaveValidator_3", "fi-fa-opplugin", new Object[0]));
                continue;
            }
            long realCardId = realCard.getLong("id");
            long useStatusId = realCard.getDynamicObject("usestatus").getLong("id");
            // Only the isdepre flag is loaded, taken from cache by the status id held on the card.
            DynamicObject useStatus = BusinessDataServiceHelper.loadSingleFromCache(useStatusId, "fa_usestatus", "isdepre");
            boolean isDepre = useStatus.getBoolean("isdepre");
            if (!isDepre) {
                addErrorMessage(entity,
                    ResManager.loadKDString("卡片的使用状态不参与计提，不能维护本期工作量。", "FaWorkloadSaveValidator_4", "fi-fa-opplugin", new Object[0]));
                continue;
            }

            // Only id, curperiod and mxcloseperiod are loaded; a null result means no book matches
            // this org and use.
            DynamicObject book = FaBizUtils.getAsstBookByOrgAndDepreuse(orgId, depreUseId, Fa.comma(new String[]{"id", "curperiod",
                "mxcloseperiod"}));
            if (book == null) {
                addErrorMessage(entity, ResManager.loadKDString("根据核算组织、折旧用途未找到对应的资产账簿。", "FaWorkloadSaveValidator_5", "fi-fa-opplugin", new Object[0]));
                continue;
            }
            long bookId = book.getLong("id");

            long assetCatId = realCard.getDynamicObject("assetcat").getLong("id");
            // Finds the policy row for this book and the card's asset category; its nodepre flag
            // can block workload entry.
            DynamicObject policyRow = AssetPolicyUtil.getByBookAndCat(bookId, assetCatId);
            boolean noDepre = policyRow.getBoolean("nodepre");
            if (noDepre) {
                addErrorMessage(entity,
                    ResManager.loadKDString("卡片的政策不参与计提，不能维护本期工作量。", "FaWorkloadSaveValidator_6", "fi-fa-opplugin", new Object[0]));
                continue;
            }
            long curPeriodId = book.getLong("curperiod");
            long mxClosePeriodId = book.getLong("mxcloseperiod");
            // Period ids are compared directly, so the record must point at exactly the book's
            // current period.
            if (periodId != curPeriodId) {
                addErrorMessage(entity, ResManager.loadKDString("只能录入当前期间的工作量。", "FaWorkloadSaveValidator_7", "fi-fa-opplugin", new Object[0]));
                continue;
            }
            // A max closed period id at or beyond the current one means the current period is
            // closed. The error is added but checks continue.
            if (mxClosePeriodId >=curPeriodId){
                addErrorMessage(entity, ResManager.loadKDString("账簿当前期间已关账，不允许新增已关账期间的业务。", "FaOpCommomTis_1", "fi-fa-opplugin", new Object[0]));
            }

            Set<Object> realCardIdSet = new HashSet<>();
            realCardIdSet.add(realCardId);
            Date date = data.getDate("date");
            //验证未来实物业务
            Optional<String> checkResult = new FutureBizChecker(null, orgId, realCardIdSet, date, BusyTypeDetailEnum.FIN_CHG).check();
            if (checkResult.isPresent()) {
                //存在后续业务
                this.addErrorMessage(entity, String.format(ResManager.loadKDString("卡片存在后续业务：%s。", "FaWorkloadSaveValidator_8", "fi-fa-opplugin", new Object[0]),
                        checkResult.get()));
                continue;
            }
            String selectFields = Fa.comma(new String[]{"preusingamount", "depredamount", "addidepreamount", "depremethod.type", "bizperiod"});
            // bizperiod <= period < endperiod selects the financial card version in force during
            // the record's period, for this org, use and card.
            QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId),
                    new QFilter("realcardmasterid", "=", realCardId), new QFilter("bizperiod", "<=", periodId),
                    new QFilter("endperiod", ">", periodId)};
            DynamicObject finCard = QueryServiceHelper.queryOne("fa_card_fin", selectFields, filters);
            if (finCard == null) {
                addErrorMessage(entity, ResManager.loadKDString("未找到实物卡片对应的财务卡片。", "FaWorkloadSaveValidator_9", "fi-fa-opplugin", new Object[0]));
                continue;
            }
            // 预计总工作量
            BigDecimal preTotalWorkLoad = finCard.getBigDecimal("preusingamount");
            // 累计工作量
            BigDecimal accumWorkLoad = finCard.getBigDecimal("depredamount");
            // 本月工作量
            BigDecimal monthWorkLoad = finCard.getBigDecimal("addidepreamount");
            // 业务期间
            long bizPeriodId = finCard.getLong("bizperiod");
            BigDecimal minWorkLoad;
            BigDecimal maxWorkLoad;
            // When the card version starts in this very period, its monthly amount is already
            // inside the accumulated one, so it is backed out. Example: total 1000, accumulated
            // 300, monthly 50 gives a range of -250..750. With a different start period the range
            // is -300..700.
            if (bizPeriodId != 0 && bizPeriodId == periodId) {
                minWorkLoad = (accumWorkLoad.subtract(monthWorkLoad)).negate();
                maxWorkLoad = preTotalWorkLoad.subtract(accumWorkLoad).add(monthWorkLoad);
            } else {
                minWorkLoad = accumWorkLoad.negate();
                maxWorkLoad = preTotalWorkLoad.subtract(accumWorkLoad);
            }
            BigDecimal workLoad = data.getBigDecimal("workload");
            Object workLoadUnit = data.get("workloadunitid");
            // 未设置工作量单位时，本期工作量只能为整数
            if (Objects.isNull(workLoadUnit) && workLoad.setScale(0, RoundingMode.UP).compareTo(workLoad) != 0) {
                addErrorMessage(entity, ResManager.loadKDString("卡片的本期工作量必须是整数。", "FaWorkloadSaveValidator_10", "fi-fa-opplugin", new Object[0]));
            }
            // The range checks and the integer check each add a message independently, so one
            // record can get several.
            if (workLoad.compareTo(maxWorkLoad) > 0) {
                addErrorMessage(entity, ResManager.loadKDString("本期工作量+期初累计工作量，不能超过预计总工作量。", "FaWorkloadSaveValidator_11",
                        "fi-fa-opplugin", new Object[0]));
            }

            if (workLoad.compareTo(minWorkLoad) < 0) {
                addErrorMessage(entity, ResManager.loadKDString("本期工作量+期初累计工作量，不能小于0。", "FaWorkloadSaveValidator_12", "fi-fa-opplugin",
                        new Object[0]));
            }

            String depreMethodType = finCard.getString("depremethod.type");
            // Only a method type equal to the string "5" passes; a missing type fails too.
            if (!"5".equals(depreMethodType)) {
                addErrorMessage(entity, ResManager.loadKDString("卡片的折旧方法不是工作量法。", "FaWorkloadSaveValidator_13", "fi-fa-opplugin", new Object[0]));
            }

            // Unlike the reverse-audit check, the change-bill searches here are bounded by the end
            // date of the record's own period.
            Date endDate = period.getDate("enddate");

            // A single entry maps the card id to its number; the key set feeds the voucher search
            // and the whole map feeds the future-business search.
            Map<Long, String> realId2numberMap = new HashMap(1, 1.0f);
            realId2numberMap.put(realCardId, realCard.getString("number"));
            Set<String> billNos = FaChangeBillUtil.getGenVoucherChangeBillNo(orgId, endDate, realId2numberMap.keySet());
            //验证未来实物业务的数据
            if (null != billNos && billNos.size() > 0) {
                this.addErrorMessage(entity, String.format(ResManager.loadKDString("卡片在未来实物业务变更单%s已生成凭证。", "FaWorkloadSaveValidator_14", "fi-fa-opplugin", new Object[0]),
                        billNos.toString()));
            }
            //存在未来实物业务时报错
            Set<String> billNumbers = FaChangeBillUtil.checkhaveFutureRealChangeBill(orgId, endDate, realId2numberMap);
            if (null != billNumbers && billNumbers.size() > 0) {
                this.addErrorMessage(entity, String.format(ResManager.loadKDString("卡片编码“%s”存在未来实物业务，开启“未来实物业务”相应参数或删除未来实物业务。", "FaWorkloadSaveValidator_15", "fi-fa-opplugin", new Object[0]),
                        billNumbers.toString()));
            }

        }
    }
}
