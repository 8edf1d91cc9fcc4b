/*
 * Turns converter output into clear bills and runs each one through save, submit and audit in that
 * order. generate asks the converter for ClearBillData and builds one fa_clearbill per data item
 * in toClearBill, loading the referenced organization, period, change mode, cards, financial
 * cards, currency and unit. It then runs the three operations with one shared option. Any failed
 * operation throws with its message and validation errors, which ends the loop, so later data
 * items get no bill. The returned ids belong to bills whose audit succeeded.
 */
package kd.fi.fa.business.clear;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.fa.business.clear.convertor.AbstractClearBillConvertor;
import kd.fi.fa.business.clear.data.ClearBillData;
import kd.fi.fa.business.clear.data.ClearBillDetailData;
import kd.fi.fa.business.clear.data.ClearBillHeadData;
import kd.fi.fa.common.util.FaCurrencyUtil;

/**
 * 由来源单据（合并单、拆分单）生成清理单：转换器给出清理数据，逐张建清理单，再保存、提交、审核
 */
public class ClearBillHDGenerator {

    private static final String CLEAR_BILL = "fa_clearbill";

    /**
     * Supplies the source-specific clearing data; it is the only per-instance state.
     */
    private final AbstractClearBillConvertor convertor;

    public ClearBillHDGenerator(AbstractClearBillConvertor convertor) {
        this.convertor = convertor;
    }

    /**
     * @return 生成的清理单id
     */
    public List<Object> generate(Object billId, String entityName) {
        List<Object> ids = new ArrayList<>(1);
        for (ClearBillData data : convertor.convert(billId, entityName)) {
            DynamicObject clearBill = toClearBill(data);
            // One option object is passed to save, submit and audit, so the variables set here
            // apply to all three.
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            if ("fa_lease_contract".equals(entityName)) { // 租赁合同终止清理其生成的卡片
                option.setVariableValue("ignoreSourceFlagValidate", "true");
            }
            check(OperationServiceHelper.executeOperate("save", CLEAR_BILL, new DynamicObject[]{clearBill}, option));
            // Submit and audit find the bill by the primary key read from the object after save.
            Object[] pks = {clearBill.getPkValue()};
            check(OperationServiceHelper.executeOperate("submit", CLEAR_BILL, pks, option));
            check(OperationServiceHelper.executeOperate("audit", CLEAR_BILL, pks, option));
            ids.add(clearBill.getPkValue());
        }
        return ids;
    }

    /**
     * Joins the result message and every validation error message with spaces, trims the text and
     * throws KDBizException; a successful result passes silently.
     */
    private static void check(OperationResult result) {
        if (!result.isSuccess()) {
            StringBuilder msg = new StringBuilder(result.getMessage() == null ? "" : result.getMessage());
            result.getValidateResult().getAllErrorInfo().forEach(v -> msg.append(' ').append(v.getMessage()));
            throw new KDBizException(msg.toString().trim());
        }
    }

    private DynamicObject toClearBill(ClearBillData data) {
        ClearBillHeadData head = data.getHeadData();
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(CLEAR_BILL);
        bill.set("org", BusinessDataServiceHelper.loadSingle(head.getOrgID(), "bos_org"));
        bill.set("cleardate", head.getClearDate());
        bill.set("clearperiod", head.getClearPeriod() == null ? null : BusinessDataServiceHelper.loadSingle(head.getClearPeriod(), "bd_period"));
        bill.set("clearsource", head.getClearSource().name());
        bill.set("srcbill", head.getSourceBillID());
        bill.set("changemode", head.getChangeModeID() == null ? null : BusinessDataServiceHelper.loadSingle(head.getChangeModeID(), "fa_changemode"));
        bill.set("reason", head.getReason());
        bill.set("creator_id", head.getCreatorId());
        bill.set("createtime", head.getCreateTime());
        bill.set("billstatus", "A");
        // The code rule is resolved after the head fields are set, because the bill itself is
        // passed to the rule together with the organization id.
        bill.set("billno", head.getBillNo() != null ? head.getBillNo()
                : CodeRuleServiceHelper.getNumber(CodeRuleServiceHelper.getCodeRule(CLEAR_BILL, bill, String.valueOf(head.getOrgID())), bill));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("detail_entry");
        for (Map.Entry<Object, List<ClearBillDetailData>> entry : data.getDetailDataMap().entrySet()) {
            // The physical card is loaded once per map key and shared by all of its detail rows.
            // The card's asset quantity, not the detail's, drives the ratio and the flag.
            DynamicObject realCard = BusinessDataServiceHelper.loadSingle(entry.getKey(), "fa_card_real");
            for (ClearBillDetailData detail : entry.getValue()) {
                DynamicObject row = rows.addNew();
                BigDecimal assetQty = realCard.getBigDecimal("assetamount");
                row.set("realcard", realCard);
                row.set("realcardmasterid", realCard.getLong("masterid"));
                row.set("fincard", BusinessDataServiceHelper.loadSingle(detail.getFinCardID(), "fa_card_fin"));
                row.set("depreuse", BusinessDataServiceHelper.loadSingle(detail.getDepreuseID(), "fa_depreuse"));
                DynamicObject currency = BusinessDataServiceHelper.loadSingle(detail.getBaseCurrencyID(), "bd_currency");
                row.set("basecurrency", currency);
                row.set("measureunit", detail.getMeasureunit() == null ? null : BusinessDataServiceHelper.loadSingle(detail.getMeasureunit(), "bd_measureunits"));
                row.set("assetqty", assetQty);
                row.set("clearqty", detail.getClearQty());
                // The clear quantity is divided by the asset quantity at 15 decimals and capped at
                // 1, or the ratio is 1 when the asset quantity is zero. Example: 2 of 5 gives 0.4
                // and flag "2"; 5 of 5 gives 1 and flag "1".
                BigDecimal rate = assetQty.signum() == 0 ? BigDecimal.ONE
                        : detail.getClearQty().divide(assetQty, 15, RoundingMode.HALF_UP).min(BigDecimal.ONE);
                row.set("clearrate", rate);
                row.set("isclearall", detail.getClearQty().compareTo(assetQty) >= 0 ? "1" : "2");
                // 部分清理：金额按清理比例折算，按本位币金额精度舍入
                row.set("assetvalue", part(detail.getOriginalVal(), rate, currency));
                row.set("addupdepre", part(detail.getAddupDepre(), rate, currency));
                row.set("decval", part(detail.getDecVal(), rate, currency));
                row.set("netamount", part(detail.getNetAmount(), rate, currency));
                row.set("preresidualval", part(detail.getPreresidualval(), rate, currency));
                row.set("clearfare", detail.getClearFare());
                row.set("clearincome", detail.getClearIncome());
                row.set("bizdate", detail.getBizDate());
                row.set("remark", detail.getRemark());
            }
        }
        return bill;
    }

    /**
     * A null amount becomes zero. Other amounts are multiplied by the ratio and brought to the
     * currency's amount precision by FaCurrencyUtil.
     */
    private static BigDecimal part(BigDecimal value, BigDecimal rate, DynamicObject currency) {
        return value == null ? BigDecimal.ZERO : FaCurrencyUtil.parseByCurAmtPrecision(currency, value.multiply(rate));
    }
}
