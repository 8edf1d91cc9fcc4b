/*
 * Checks each change bill in the batch before it is un-audited and attaches error messages to the
 * bills that must not be undone. Each bill runs through the checks in order. First it is rejected
 * by source type. Then it is rejected if a later-audited change bill touches the same post-change
 * cards, or if its change date is outside the asset book periods. Next, its post-change cards must
 * be READY and not flagged isbak. Finally, every preset field's aftervalue must still match the
 * value on the card. Each bill is validated inside its own try block, so an exception is recorded
 * against that bill and the remaining bills are still checked.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.utils.ChangeBillUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaOpUtils;

public class AbstractFaChangeBillUnAuditValidator extends AbstractValidator {

    private static Log log = LogFactory.getLog(AbstractFaChangeBillUnAuditValidator.class);

    /**
     * The three message templates are loaded once per call and then formatted per card, so a bill
     * with several failing cards gets one concatenated message per template rather than one
     * message per card.
     */
    @Override
    public void validate() {

        //资产卡片有未完成业务
        String kdErrorStr6 = ResManager.loadKDString("\u5361\u7247\uff08\u8d44\u4ea7\u7f16\u7801\uff1a%s\uff09\u5b58\u5728\u672a\u5b8c\u6210\u4e1a\u52a1\uff0c\u4e0d\u5141\u8bb8\u53cd\u5ba1\u6838\uff0c\u8bf7\u6267\u884c\u5b8c\u672a\u5b8c\u6210\u4e1a\u52a1\u540e\u518d\u8bd5\u3002",
                "AbstractFaChangeBillUnAuditValidator_0", "fi-fa-opplugin", new Object[0]);
        //资产编码[%s]当期存在后续实物变更，不允许反审核，请先将后续实物变更反审核并删除后再试
        String kdErrorStr8 =
                ResManager.loadKDString("\u8d44\u4ea7\u7f16\u7801[%s]\u5f53\u671f\u5b58\u5728\u540e\u7eed\u5b9e\u7269\u53d8\u66f4\uff0c\u4e0d\u5141\u8bb8\u53cd\u5ba1\u6838\uff0c\u82e5\u8981\u8fdb\u884c\u53cd\u5ba1\u6838\u8bf7\u5148\u5c06\u540e\u7eed\u5b9e\u7269\u53d8\u66f4\u53cd\u5ba1\u6838\u5e76\u5220\u9664\u540e\u518d\u8bd5\u3002",
                        "AbstractFaChangeBillUnAuditValidator_1", "fi-fa-opplugin", new Object[0]);
        //资产编码[%1$s]属性[%2$s]变更后值：%3$s与卡片中的值：%4$s不一致，请核对是否做了其他业务。
        String kdErrorStr10 = ResManager.loadKDString(
                "\u8d44\u4ea7\u7f16\u7801[%1$s]\u5c5e\u6027[%2$s]\u53d8\u66f4\u540e\u503c\uff1a%3$s\u4e0e\u5361\u7247\u4e2d\u7684\u503c\uff1a%4$s\u4e0d\u4e00\u81f4\uff0c\u8bf7\u6838\u5bf9\u662f\u5426\u505a\u4e86\u5176\u4ed6\u4e1a\u52a1\u3002",
                "AbstractFaChangeBillUnAuditValidator_2", "fi-fa-opplugin", new Object[0]);

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            try {
                this.setOperationName(
                        ResManager.loadKDString("\u53cd\u5ba1\u6838", "AbstractFaChangeBillUnAuditValidator_3", "fi-fa-opplugin",
                                new Object[0]));
                // The source-type checks come first, and each rejection ends with continue. A
                // rejected bill therefore gets exactly one source-type message and none of the
                // later checks or queries run for it.
                String sourceType = (String) dataEntity.getValue("sourcetype");
                // 人人资产端生成的变更单不允许反审核
                if (sourceType != null && sourceType.equals("1")) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("\u53d8\u66f4\u5355\u53cd\u5ba1\u6838\u5931\u8d25\uff0c\u4eba\u4eba\u8d44\u4ea7\u7aef\u751f\u6210\u7684\u53d8\u66f4\u5355\u4e0d\u5141\u8bb8\u53cd\u5ba1\u6838\u3002",
                                    "AbstractFaChangeBillUnAuditValidator_4", "fi-fa-opplugin",
                                    new Object[0]));
                    continue;
                }
                OperateOption option = getOption();
                // Only the presence of the leaseChangeDeleteAssetChange variable in the operation
                // option matters, not its value. When that variable is present, bills with source
                // type "4" pass this check and go on to the normal checks.
                if (sourceType != null && sourceType.equals("4") && !option
                        .containsVariable("leaseChangeDeleteAssetChange")) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("\u79df\u8d41\u53d8\u66f4\u751f\u6210\u7684\u53d8\u66f4\u5355\u4e0d\u5141\u8bb8\u76f4\u63a5\u53cd\u5ba1\u6838\uff0c\u8bf7\u901a\u8fc7\u79df\u8d41\u53d8\u66f4\u5355\u5220\u9664\u3002",
                                    "AbstractFaChangeBillUnAuditValidator_5",
                                    "fi-fa-opplugin", new Object[0]));
                    continue;
                }
                // Source type "5" is handled the same way, with the IGNORE_API option variable as
                // the bypass. Any other source type, including null, falls through to the
                // remaining checks.
                if (sourceType != null && sourceType.equals("5") && !option
                        .containsVariable("IGNORE_API")) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("API\u751f\u6210\u7684\u53d8\u66f4\u5355\u4e0d\u5141\u8bb8\u76f4\u63a5\u53cd\u5ba1\u6838\uff0c\u8bf7\u901a\u8fc7API\u5220\u9664\u3002",
                                    "AbstractFaChangeBillUnAuditValidator_6",
                                    "fi-fa-opplugin", new Object[0]));
                    continue;
                }
                DynamicObject changeBill = dataEntity.getDataEntity();
                DynamicObjectCollection changeFieldEntry = changeBill.getDynamicObjectCollection("fieldentry");
                // The change type detail is derived from the field entries and passed to
                // checkUndoOperable together with the "realentry" key. Its result, if any, is not
                // used here, so it can only stop this bill by throwing, which the catch block
                // below records as an error.
                BusyTypeDetailEnum changeTypeDetail = FaChangeBillUtil.getChangeTypeDetail(changeFieldEntry);
                FaOpUtils.checkUndoOperable(dataEntity.getDataEntity(), getEntityKey(), "realentry", changeTypeDetail);
                boolean flag = true;
                // The post-change card ids are gathered into a set, so several real entries
                // pointing at the same card produce a single id in the later query filter.
                DynamicObjectCollection realEntries = (DynamicObjectCollection) dataEntity.getValue("realentry");
                Set<Long> aftreals = new HashSet<>();
                for (DynamicObject entry : realEntries) {
                    long aftReal = entry.getLong("aftrealcard_id");
                    aftreals.add(aftReal);
                }
                //存在审核日期晚于本单的后续变更单时不允许反审核，防止反审核掉中间的变更记录
                long orgId = ((DynamicObject) dataEntity.getValue("org")).getLong("id");
                Date auditDate = (Date) dataEntity.getValue("auditdate");

                // The query blocks the un-audit when any fa_change_dept bill of the same org has
                // an audit date strictly later than this bill's audit date and a real entry on one
                // of this bill's post-change cards. For example, if this bill was audited at time
                // T and changed card 42, a bill audited after T that also lists card 42 blocks it.
                // A bill with exactly the same audit time does not.
                boolean existsAfterAuditBill = QueryServiceHelper.exists("fa_change_dept", new QFilter[] {
                        new QFilter("org", "=", orgId), new QFilter("auditdate", ">", auditDate),
                        new QFilter(Fa.dot(new String[] {"realentry", "realcard"}), "in", aftreals) });

                if (existsAfterAuditBill) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("\u5b58\u5728\u540e\u7eed\u5ba1\u6838\u7684\u53d8\u66f4\u5355\u3002",
                                    "AbstractFaChangeBillUnAuditValidator_7",
                                    "fi-fa-opplugin", new Object[0]));
                    continue;
                }

                // checkAssetBookDate returns the names of the books whose current period does not
                // contain changedate. An empty string means every book passed. Otherwise the
                // caption and the names are joined as "caption:names" into a single error.
                String bookNames = FaOpUtils.checkAssetBookDate(dataEntity.getDataEntity(), "org", "changedate");
                if (!bookNames.isEmpty()) {
                    String msgCaption = ResManager.loadKDString("\u8bb0\u8d26\u65e5\u671f\u4e0d\u5728\u8d26\u7c3f\u5f53\u524d\u671f\u95f4\u3002",
                            "AbstractFaChangeBillUnAuditValidator_8", "fi-fa-opplugin", new Object[0]);
                    addErrorMessage(dataEntity, String.format("%s:%s", msgCaption, bookNames));
                    continue;
                }
                //记账日期必须在组织主账簿的当前期间内，否则不让反审核
                DynamicObject mainBook = FaBizUtils.getAsstBookByOrg(orgId);
                Date maxBeginDate = null;
                Date minEndDate = null;
                Date changeDate = (Date) dataEntity.getValue("changedate");
                maxBeginDate = (Date) mainBook.get("begindate");
                minEndDate = (Date) mainBook.get("enddate");
                //判断记账日期小于开启日期
                if (changeDate.compareTo(maxBeginDate) < 0) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("\u53d8\u66f4\u5355\u53cd\u5ba1\u6838\u5931\u8d25\uff0c\u8bb0\u8d26\u65e5\u671f\u65e9\u4e8e\u5f53\u524d\u671f\u95f4\u3002",
                                    "AbstractFaChangeBillUnAuditValidator_9", "fi-fa-opplugin",
                                    new Object[0]));
                    flag = false;
                } else if (minEndDate.compareTo(changeDate) < 0) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("\u53d8\u66f4\u5355\u53cd\u5ba1\u6838\u5931\u8d25\uff0c\u8bb0\u8d26\u65e5\u671f\u665a\u4e8e\u5f53\u524d\u671f\u95f4\u3002",
                                    "AbstractFaChangeBillUnAuditValidator_10", "fi-fa-opplugin",
                                    new Object[0]));
                    flag = false;
                }
                //根据变更后卡片id查询业务状态，校验卡片是否存在未完成业务
                int i = 0;
                // When the date check fails, the card status checks are skipped, but the field
                // value comparison below still runs for this bill.
                if (flag) {
                    // The post-change card ids are looked up in fa_card_real with a single query,
                    // and the status for each card is read from the map built below.
                    Set<Object> aftRealCard = realEntries.stream()
                            .map(v -> v.getDynamicObject("aftrealcard").getPkValue()).collect(Collectors.toSet());
                    //变更后的卡片id,  业务状态
                    DynamicObjectCollection queryRealCard =
                            QueryServiceHelper.query("fa_card_real",
                                    Fa.comma(new String[] {"id", "bizstatus"}), new QFilter[] {
                                            new QFilter("id", "in", aftRealCard) });

                    // A card id missing from the query result maps to null. Null is not "READY",
                    // so such a card is reported with the unfinished-business message.
                    Map<Long, String> cardBizStatusMap = new HashMap<>(queryRealCard.size());
                    for (DynamicObject realCard : queryRealCard) {
                        cardBizStatusMap.put(realCard.getLong("id"), realCard.getString("bizstatus"));
                    }

                    StringBuilder billErrMsgBf6 = new StringBuilder();
                    StringBuilder billErrMsgBf8 = new StringBuilder();
                    // A card that is not READY gets only the kdErrorStr6 message, because continue
                    // skips its isbak check. A READY card flagged isbak gets the kdErrorStr8
                    // message. Messages for several cards are appended with no separator between
                    // them.
                    for (DynamicObject changeEntry : realEntries) {
                        i += 1;
                        Long realCardId = changeEntry.getDynamicObject("aftrealcard").getLong("id");
                        String realCardNumber = changeEntry.getDynamicObject("aftrealcard").getString("number");
                        String bizstatus = cardBizStatusMap.get(realCardId);
                        boolean isbak = changeEntry.getDynamicObject("aftrealcard").getBoolean("isbak");
                        if (!"READY".equals(bizstatus)) {
                            billErrMsgBf6.append(String.format(kdErrorStr6, realCardNumber));
                            continue;
                        }
                        if (isbak) {
                            billErrMsgBf8.append(String.format(kdErrorStr8, realCardNumber));
                        }
                    }
                    // A bill receives at most two messages from this block, one per template, and
                    // only when that template matched at least one card.
                    if (StringUtils.isNotEmpty(billErrMsgBf6)) {
                        addErrorMessage(dataEntity, billErrMsgBf6.toString());
                    }
                    if (StringUtils.isNotEmpty(billErrMsgBf8)) {
                        addErrorMessage(dataEntity, billErrMsgBf8.toString());
                    }
                }
                //比对卡片上的值与aftervalue，汇总不一致的信息
                StringBuilder billErrMsgBf10 = new StringBuilder();
                // Only rows whose field passes ChangeBillUtils.isPresetField are compared. The
                // field string is split on "." into an entity key and a property name. For
                // example, "fa_card_real.abc" compares realcard1's abc property, and any other
                // entity key compares the property on fincard1.
                for (DynamicObject bf : changeFieldEntry) {
                    DynamicObject realcard = bf.getDynamicObject("realcard1");
                    DynamicObject fincard = bf.getDynamicObject("fincard1");
                    String field = bf.getString("field");
                    if (!ChangeBillUtils.isPresetField(field)) {
                        continue;
                    }

                    String[] split = field.split("\\.");
                    DynamicObject card = "fa_card_real".equals(split[0]) ? realcard : fincard;

                    DynamicProperty prop =
                            card.getDynamicObjectType().getProperty(split[1]);
                    // The asset number shown in the message always comes from realcard1, even when
                    // the compared value is on the financial card.
                    String number = realcard.getString("number");
                    String propDisplayNmae = prop.getDisplayName().getLocaleValue();
                    // Decimals are compared with compareTo, so values that differ only in scale,
                    // such as 1.0 and 1.00, count as equal and are not reported.
                    if (prop instanceof DecimalProp) {
                        int compare =
                                card.getBigDecimal(split[1]).compareTo(bf.getBigDecimal("aftervalue"));
                        if (compare != 0) {
                            billErrMsgBf10.append(String.format(kdErrorStr10, number, propDisplayNmae,
                                    bf.getBigDecimal("aftervalue"), card.getBigDecimal(split[1])));
                        }
                    } else if (prop instanceof BasedataProp) {
                        // For a basedata property, the id of the referenced record on the card is
                        // compared with aftervalue read as a long.
                        if (card.getLong(split[1] + "." + "id") != bf.getLong("aftervalue")) {
                            billErrMsgBf10.append(String.format(kdErrorStr10, number, propDisplayNmae,
                                    bf.getLong("aftervalue"),
                                    card.getLong(split[1] + "." + "id")));
                        }
                    } else if (prop instanceof DateProp) {
                        // Dates are compared as short dates, so a difference only in time of day
                        // is not reported, and both values are printed in that short format.
                        // Property types other than decimal, basedata and date are never compared.
                        int compare = DateUtil.compareShortDate(card.getDate(split[1]),
                                bf.getDate("aftervalue"));
                        if (compare != 0) {
                            SimpleDateFormat format = DateUtil.getShortDate();
                            billErrMsgBf10.append(String.format(kdErrorStr10, number, propDisplayNmae,
                                    format.format(bf.getDate("aftervalue")),
                                    format.format(card.getDate(split[1]))));
                        }
                    }
                }
                if (StringUtils.isNotEmpty(billErrMsgBf10)) {
                    addErrorMessage(dataEntity, billErrMsgBf10.toString());
                }
            } catch (Exception e) {
                // A KDException contributes only its message, while any other exception
                // contributes its full stack trace text. Both are added at error level, so the
                // bill fails validation.
                if (e instanceof KDException) {
                    this.addMessage(dataEntity, e.getMessage(), ErrorLevel.Error);
                } else {
                    this.addMessage(dataEntity, ExceptionUtils.getExceptionStackTraceMessage(e),
                            ErrorLevel.Error);
                }
            }
        }
    }

}
