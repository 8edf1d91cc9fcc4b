/*
 * Submit validator that checks each change bill's recorded before-values against the current
 * values on the real or financial card. It does nothing when tax depreciation applies to the
 * batch, and it skips bills whose sourcetype is in FaChangeBill.IGNORE_SOURCE_TYPE. Each preset
 * field is compared by property type: decimals by value, base data by id, dates by day. Every
 * mismatch adds one line to a single error for that bill.
 */
package kd.fi.fa.opplugin.changebill;

import java.util.Date;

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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.constants.FaChangeBill;
import kd.fi.fa.business.utils.ChangeBillUtils;

/**
 * 变动单提交校验字段
 * 资产 "%1$s" 属性 "%2$s" 变更前值与卡片中的值不一致，请核对是否做了其它业务。
 *
 */
public class FaChangeBillSubmitCompFieldValidator extends AbstractValidator {
    private static Log log = LogFactory.getLog(FaChangeBillSubmitCompFieldValidator.class);

    @Override
    public void validate() {
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(dataEntities);
        if (isTaxDepre) {
            return;
        }
        String kdErrorStr = ResManager.loadKDString("\u8d44\u4ea7\u7f16\u7801\u201c%1$s\u201d\u5c5e\u6027\u201c%2$s\u201d\u53d8\u66f4\u524d\u503c\u4e0e\u5361\u7247\u4e2d\u7684\u503c\u4e0d\u4e00\u81f4\uff0c\u8bf7\u6838\u5bf9\u662f\u5426\u505a\u4e86\u5176\u5b83\u4e1a\u52a1\u3002","FaChangeBillSubmitCompFieldValidator_0", "fi-fa-opplugin", new Object[0]);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String sourceType = bill.getString("sourcetype");
            if (!FaChangeBill.IGNORE_SOURCE_TYPE.contains(sourceType)) {
                // Any exception while checking one bill, such as a missing card, becomes an error
                // on that bill only, and the loop moves on to the next bill.
                try {
                    DynamicObjectCollection changeFieldEntry = bill.getDynamicObjectCollection("fieldentry");
                    StringBuilder oneErrMsgBf = new StringBuilder();
                    for (DynamicObject bf : changeFieldEntry) {
                        DynamicObject realcard = bf.getDynamicObject("realcard1");//实物卡片信息
                        DynamicObject fincard = bf.getDynamicObject("fincard1");//财务卡片信息
                        String field = bf.getString("field");//变更的字段值
                        boolean flag = false;
                        // Only fields recognised by ChangeBillUtils.isPresetField are compared;
                        // all other changed fields pass unchecked.
                        if (!ChangeBillUtils.isPresetField(field)) {
                            continue;
                        }
                        //将变更的字段按照实物-财务的卡片进行元数据获取
                        String[] split = field.split("\\.");
                        DynamicObject card = "fa_card_real".equals(split[0]) ? realcard : fincard;
                        DynamicProperty prop = card.getDynamicObjectType().getProperty(split[1]);
                        // The asset number in the message always comes from the real card, even
                        // when a financial card field differs.
                        String number = realcard.getString("number");
                        String propDisplayNmae = prop.getDisplayName().getLocaleValue();
                        // BigDecimal.compareTo ignores scale, so 1.0 and 1.00 count as equal.
                        // Property types other than decimal, base data and date are never flagged.
                        if(prop  instanceof DecimalProp){
                            int compare = card.getBigDecimal(split[1]).compareTo(bf.getBigDecimal("beforevalue"));
                            if (compare != 0) {
                              flag = true;
                            }
                        }
                        else if(prop  instanceof BasedataProp){
                            if (card.getLong(split[1] + "." + "id") != bf.getLong("beforevalue")) {
                              flag = true;
                            }
                        }
                        else if(prop  instanceof DateProp){
                            Date cardDate = card.getDate(split[1]);
                            Date bfCardDate = bf.getDate("beforevalue");
                            // If both dates are null, nothing is flagged; if only one is null, it
                            // is a mismatch.
                            if (cardDate == null || bfCardDate == null) {
                                flag = cardDate != bfCardDate;
                            } else {
                                resetDateHMS2Zero(cardDate);
                                resetDateHMS2Zero(bfCardDate);
                                int compare = cardDate.compareTo(bfCardDate);
                                if(compare != 0){
                                    flag = true;
                                }
                            }
                        }
                        if(flag){
                            oneErrMsgBf.append(String.format(kdErrorStr,number,propDisplayNmae)).append("\n");
                        }
                    }
                    if(StringUtils.isNotEmpty(oneErrMsgBf)){
                        addErrorMessage(dataEntity,oneErrMsgBf.toString());
                    }
                } catch (Exception e) {
                    addMessage(dataEntity, e.getMessage(), ErrorLevel.Error);
                }
            }
        }
    }

    /**
     * 日期重新设置，去掉时分秒
     */
    private static void resetDateHMS2Zero(Date date) {
        date.setHours(0);
        date.setMinutes(0);
        date.setSeconds(0);
    }
}
