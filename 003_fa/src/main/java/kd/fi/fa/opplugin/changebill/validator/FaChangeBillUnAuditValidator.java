/*
 * Decides whether change bills may be un-audited, recording an error on each bill that fails a
 * check. When the tax-depreciation switch check returns true, nothing is checked. Asset books for
 * every org in the batch are loaded once, which gives the current period per org and depreciation
 * use. Each bill then goes through a source-type gate, a future-business check, a READY status
 * check on its real cards, a match between stored after-values and current card values, and a
 * voucher check for the current period. Voucher results are cached across bills, and an exception
 * on one bill becomes an error on that bill without stopping the rest.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.utils.ChangeBillUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaOpUtils;

public class FaChangeBillUnAuditValidator extends AbstractValidator {

    private static Log log = LogFactory.getLog(FaChangeBillUnAuditValidator.class);

    @Override
    public void validate() {
        Boolean isTaxDepre =  FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
        if (isTaxDepre) {
            return;
        }
        // Collecting the orgs first lets all asset books be loaded in one call rather than per
        // bill.
        Set<Long> affectDepreOrgIds = new HashSet<>(16);
        for (final ExtendedDataEntity dataEntity : dataEntities) {
            final DynamicObject bill = dataEntity.getDataEntity();
            affectDepreOrgIds.add(bill.getLong("org.id"));
        }
        // Key is "orgId_depreUseId" and the value is that asset book's current period id, used
        // later to pick the period for the voucher check.
        Map<String, Long> orgIdDepreUseIdCurPeriodId = new HashMap<>(16);
        final Map<Long, List<DynamicObject>> orgId2AssetBooks = FaBizUtils.loadAllAssetBooksByOrgIds(affectDepreOrgIds);
        orgId2AssetBooks.forEach((orgId, assetBooks) -> assetBooks.forEach(assetBook -> {
            long depUseId = assetBook.getLong(Fa.id("depreuse"));
            long curPeriodId = assetBook.getLong(Fa.id("curperiod"));
            orgIdDepreUseIdCurPeriodId.put(orgId + "_" + depUseId, curPeriodId);
        }));
        // Cache keyed "orgId_depreUseId_periodId" and shared by all bills, so
        // FaDepreUtil.hasVoucher runs once per combination in the batch.
        final Map<String, Boolean> orgIdDepreUseIdPeriodId2haVoucher = new HashMap<>(16);
        // Message templates are loaded once outside the bill loop; kdErrorStr10 takes asset
        // number, property label, bill value and card value in that order.
        String kdErrorStr6 = ResManager.loadKDString("资产编码“%s”存在未完成业务，不允许反审核，请执行完未完成业务后再试。", "FaChangeBillUnAuditValidator_0", "fi-fa-opplugin", new Object[0]);
        String kdErrorStr8 = ResManager.loadKDString("资产编码“%s”当期存在后续实物变更，不允许反审核，若要进行反审核请先将后续实物变更反审核并删除后再试。", "FaChangeBillUnAuditValidator_1", "fi-fa-opplugin", new Object[0]);
        String kdErrorStr10 = ResManager.loadKDString("资产编码“%1$s”属性“%2$s”变更后值：%3$s与卡片中的值：%4$s不一致，请核对是否做了其他业务。", "FaChangeBillUnAuditValidator_2", "fi-fa-opplugin", new Object[0]);
        for (final ExtendedDataEntity dataEntity : dataEntities) {
            try {
                OperateOption option = getOption();
                this.setOperationName(ResManager.loadKDString("反审核", "FaChangeBillUnAuditValidator_3", "fi-fa-opplugin", new Object[0]));
                String sourceType = (String)dataEntity.getValue("sourcetype");
                // Source types "1" and "4" are refused unless the operation option carries
                // allowDeleteAssetChange, and "5" unless it carries IGNORE_API. Refused bills skip
                // all later checks, while null or other source types go straight to them.
                if (sourceType != null && sourceType.equals("1")) {
                    if (!option.containsVariable("allowDeleteAssetChange")) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("变更单反审核失败，人人资产端生成的变更单不允许反审核。", "FaChangeBillUnAuditValidator_4", "fi-fa-opplugin", new Object[0]));
                        continue;
                    }
                } else if (sourceType != null && sourceType.equals("4")) {
                    if (!option.containsVariable("allowDeleteAssetChange")) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("租赁变更生成的变更单不允许直接反审核，请通过租赁变更单删除。", "FaChangeBillUnAuditValidator_5", "fi-fa-opplugin", new Object[0]));
                        continue;
                    }
                } else if (sourceType != null && sourceType.equals("5")) {
                    if (!option.containsVariable("IGNORE_API")) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("API生成的变更单不允许直接反审核，请通过API删除。", "FaChangeBillUnAuditValidator_6", "fi-fa-opplugin", new Object[0]));
                        continue;
                    }
                }
                DynamicObject bill = dataEntity.getDataEntity();
                DynamicObjectCollection changeFieldEntry = bill.getDynamicObjectCollection("fieldentry");
                BusyTypeDetailEnum changeTypeDetail = FaChangeBillUtil.getChangeTypeDetail(changeFieldEntry);
                // The change type detail worked out from the field rows is passed to the
                // future-business check; anything it throws is turned into this bill's error by
                // the catch block.
                FaOpUtils.checkFutureBizWhenUnaudit4Change(dataEntity.getDataEntity(),this.getEntityKey(), "realentry", changeTypeDetail);
                DynamicObjectCollection realEntries = (DynamicObjectCollection)dataEntity.getValue("realentry");
                final long orgId = ((DynamicObject)dataEntity.getValue("org")).getLong("id");
                // The after-change real cards are deduplicated and their bizstatus is fetched in
                // one query.
                Set<Object> aftRealCard = realEntries.stream().map(v -> v.getDynamicObject("aftrealcard").getPkValue()).collect(Collectors.toSet());
                final DynamicObjectCollection queryRealCard = QueryServiceHelper.query("fa_card_real",
                        Fa.comma("id", "bizstatus"), new QFilter[] { new QFilter("id", "in", aftRealCard) });
                Map<Long, String> cardBizStatusMap = new HashMap<>(queryRealCard.size());
                for (DynamicObject realCard : queryRealCard) {
                    cardBizStatusMap.put(realCard.getLong("id"), realCard.getString("bizstatus"));
                }
                final StringBuilder billErrMsgBd = new StringBuilder();
                for (final DynamicObject changeEntry : realEntries) {
                    Long realCardId = changeEntry.getDynamicObject("aftrealcard").getLong("id");
                    String realCardNumber = changeEntry.getDynamicObject("aftrealcard").getString("number");
                    String bizstatus = cardBizStatusMap.get(realCardId);
                    changeEntry.getDynamicObject("aftrealcard").getBoolean("isbak");
                    // Any status other than READY blocks the un-audit, including a null status for
                    // a card the query did not return.
                    if(!"READY".equals(bizstatus)) {
                        billErrMsgBd.append(String.format(kdErrorStr6, realCardNumber));
                    }
                }
                if (StringUtils.isNotEmpty(billErrMsgBd)) {
                    this.addErrorMessage(dataEntity, billErrMsgBd.toString());
                }
                final StringBuilder billErrMsgBd2 = new StringBuilder();
                // Only preset fields are compared, and the value stored on the bill must still
                // equal the card's current value, or later business has changed the card.
                for (final DynamicObject bf : changeFieldEntry) {
                    final DynamicObject realcard = bf.getDynamicObject("realcard1");
                    final DynamicObject fincard = bf.getDynamicObject("fincard1");
                    final String field = bf.getString("field");
                    if (!ChangeBillUtils.isPresetField(field)) {
                        continue;
                    }
                    // The field key has the form "entity.property". A "fa_card_real" prefix reads
                    // from the real card; any other prefix reads from the financial card.
                    final String[] split = field.split("\\.");
                    DynamicObject card = realcard;
                    if (!"fa_card_real".equals(split[0])) {
                        card = fincard;
                    }
                    final DynamicProperty prop = card.getDynamicObjectType().getProperty(split[1]);
                    // The asset number in the message always comes from the real card, even for
                    // financial-card fields.
                    final String number = realcard.getString("number");
                    final String propDisplayNmae = prop.getDisplayName().getLocaleValue();
                    if (prop instanceof DecimalProp) {
                        // compareTo ignores scale, so a bill value of 1.0 matches a card value of
                        // 1.00.
                        final int compare = card.getBigDecimal(split[1]).compareTo(bf.getBigDecimal("aftervalue"));
                        if (compare == 0) {
                            continue;
                        }
                        billErrMsgBd2.append(String.format(kdErrorStr10, number, propDisplayNmae, bf.getBigDecimal("aftervalue"), card.getBigDecimal(split[1])));
                    }
                    else if (prop instanceof BasedataProp) {
                        // Basedata fields are compared by id, reading the card's "<property>.id"
                        // against the bill's after-value as a long.
                        if (card.getLong(split[1] + "." + "id") == bf.getLong("aftervalue")) {
                            continue;
                        }
                        billErrMsgBd2.append(String.format(kdErrorStr10, number, propDisplayNmae, bf.getLong("aftervalue"), card.getLong(split[1] + "." + "id")));
                    }
                    else {
                        // Properties that are not decimal, basedata or date types are not
                        // compared.
                        if (!(prop instanceof DateProp)) {
                            continue;
                        }
                        // Dates are compared with DateUtil.compareShortDate, and mismatches are
                        // printed in the short date format.
                        final int compare = DateUtil.compareShortDate(card.getDate(split[1]), bf.getDate("aftervalue"));
                        if (compare == 0) {
                            continue;
                        }
                        final SimpleDateFormat format = DateUtil.getShortDate();
                        billErrMsgBd2.append(String.format(kdErrorStr10, number, propDisplayNmae, format.format(bf.getDate("aftervalue")), format.format(card.getDate(split[1]))));
                    }
                }
                if (StringUtils.isNotEmpty(billErrMsgBd2)) {
                    this.addErrorMessage(dataEntity, billErrMsgBd2.toString());
                }
                // Distinct depreciation uses of the financial cards on the field rows; each is
                // checked once per bill.
                final Set<Long> depreUseIdSet = new HashSet<>(3);
                for (DynamicObject bf : changeFieldEntry) {
                    final long depreuseId = bf.getDynamicObject("fincard1").getLong("depreuse.id");
                    depreUseIdSet.add(depreuseId);
                }
                for (final Long depreUseId : depreUseIdSet) {
                    final Long curPeriodId = orgIdDepreUseIdCurPeriodId.get(orgId + "_" + depreUseId);
                    final StringBuilder sb = new StringBuilder();
                    sb.append(orgId).append("_").append(depreUseId).append("_").append(curPeriodId);
                    boolean isHasvoucher = false;
                    // A cached result from an earlier bill with the same org, depreciation use and
                    // period is reused instead of querying again.
                    if (orgIdDepreUseIdPeriodId2haVoucher.get(sb.toString()) != null) {
                        isHasvoucher = orgIdDepreUseIdPeriodId2haVoucher.get(sb.toString());
                    }
                    else {
                        final boolean hasVoucher = FaDepreUtil.hasVoucher(orgId, depreUseId, curPeriodId, false);
                        isHasvoucher = hasVoucher;
                        orgIdDepreUseIdPeriodId2haVoucher.put(sb.toString(), hasVoucher);
                    }
                    // One error is added for each depreciation use whose current period already
                    // has a voucher.
                    if (isHasvoucher) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("后续期间折旧汇总已生成凭证，操作失败。", "FaChangeBillUnAuditValidator_7", "fi-fa-opplugin", new Object[0]));
                    }
                }
            }
            catch (Exception e) {
                // KDException text is shown as is; any other exception is recorded with its full
                // stack trace as the bill's error.
                if (e instanceof KDException) {
                    this.addMessage(dataEntity, e.getMessage(), ErrorLevel.Error);
                }
                else {
                    this.addMessage(dataEntity, ExceptionUtils.getExceptionStackTraceMessage(e), ErrorLevel.Error);
                }
            }
        }
    }
}
