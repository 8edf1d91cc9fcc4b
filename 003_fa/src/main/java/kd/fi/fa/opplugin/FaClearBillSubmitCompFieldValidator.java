/*
 * Checks, before a fixed-asset clear bill is submitted, that each detail row still matches its
 * real card and financial card. For each row in turn it requires the real card to exist, a status
 * of READY, CLEAR_ALL or CLEAR_PART, and an unchanged asset quantity. It then compares the bill's
 * original, residual and impairment values with the financial card values, scaled by the clear
 * rate and rounded to the base currency precision. A missing card aborts the whole validation,
 * while any other mismatch adds one message per row and moves on to the next row.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.common.util.FaCurrencyUtil;

public class FaClearBillSubmitCompFieldValidator extends AbstractValidator {

  @Override
  public void validate() {
    // When the tax-depreciation check on the batch returns true, no row of any bill is validated.
    Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(dataEntities);
    if (isTaxDepre) {
      return;
    }
    for (ExtendedDataEntity dataEntity : dataEntities) {
      DynamicObject bill = dataEntity.getDataEntity();
      DynamicObjectCollection clearEntries = bill.getDynamicObjectCollection("detail_entry");
      // Counted from 1, so the first row is reported as row 1.
      int rowIndex = 0;
      for (DynamicObject clearEntryEntity : clearEntries) {
        rowIndex++;
        DynamicObject realCard = clearEntryEntity.getDynamicObject("realcard");
        if (realCard == null) {
          // This throws instead of adding a message, so the remaining rows and bills are not
          // checked.
          throw new KDBizException(String.format(ResManager.loadKDString("第%s行，卡片不存在，请先检查数据。", "FaClearBillSubmitCompFieldValidator_0", "fi-fa-opplugin", new Object[0]), rowIndex));
        }
        String bizStatus = clearEntryEntity.getString("realcard.bizstatus");
        String number = clearEntryEntity.getString("realcard.number");

        // Any other status means the card is held by another business, and the row's later checks
        // are skipped.
        if (!bizStatus.equals(BizStatusEnum.READY.name()) && !bizStatus.equals(BizStatusEnum.CLEAR_ALL.name()) && !bizStatus.equals(BizStatusEnum.CLEAR_PART.name())) {
          super.addMessage(dataEntity, String.format(ResManager.loadKDString("卡片“%s”正在做别的业务，请检查。", "FaClearBillSubmitCompFieldValidator_1", "fi-fa-opplugin", new Object[0]), number));
          continue;
        }


        BigDecimal clearqty = clearEntryEntity.getBigDecimal("assetqty");
        BigDecimal clearqty_db = clearEntryEntity.getBigDecimal("realcard.assetamount");
        // compareTo ignores scale, so 2.00 on the bill matches 2 on the card.
        if (clearqty.compareTo(clearqty_db) != 0) {
          super.addMessage(dataEntity, String.format(ResManager.loadKDString("卡片“%1$s”清理前资产数量“%2$s”与实物卡片的数量“%3$s”不一致，请核对是否做了其他业务。", "FaClearBillSubmitCompFieldValidator_2", "fi-fa-opplugin", new Object[0]), number, clearqty, clearqty_db));
          continue;
        }

        BigDecimal clearAssetValue = clearEntryEntity.getBigDecimal("assetvalue");
        BigDecimal cleardecval = clearEntryEntity.getBigDecimal("decval");
        BigDecimal clearpreresidualval = clearEntryEntity.getBigDecimal("preresidualval");
        BigDecimal originalval_db = clearEntryEntity.getBigDecimal("fincard.originalval");
        BigDecimal decval_db = clearEntryEntity.getBigDecimal("fincard.decval");
        BigDecimal preresidualval_db = clearEntryEntity.getBigDecimal("fincard.preresidualval");

        BigDecimal rate = BigDecimal.ONE;


        // partial clears compare against the financial card values scaled by the clear rate
        String isClearAll = clearEntryEntity.getString("isclearall");
        if (!"1".equals(isClearAll)) {
          rate = clearEntryEntity.getBigDecimal("clearrate");
        }

        DynamicObject basecurrency = clearEntryEntity.getDynamicObject("basecurrency");
        // The original value is checked only for a multi-unit card that is partly cleared. For
        // example, original value 1000 and rate 0.3 give 300.00 after rounding to the currency
        // precision, and the bill's assetvalue must equal that.
        if ((clearqty_db.compareTo(BigDecimal.ONE) != 0) && (rate.compareTo(BigDecimal.ONE) < 0)) {
          BigDecimal clearAssetValue_sh = originalval_db.multiply(rate);
          clearAssetValue_sh = FaCurrencyUtil.parseByCurAmtPrecision(basecurrency, clearAssetValue_sh);
          if (clearAssetValue.compareTo(clearAssetValue_sh) != 0) {
            super.addMessage(dataEntity, String.format(ResManager.loadKDString("卡片[%1$s]清理前原值[%2$s]与财务卡片的原值[%3$s]不一致，请核对是否做了其他业务。", "FaClearBillSubmitCompFieldValidator_3", "fi-fa-opplugin", new Object[0]), number, clearAssetValue, clearAssetValue_sh));
            continue;
          }
        }

        BigDecimal cleardecval_sh = decval_db.multiply(rate);

        cleardecval_sh = FaCurrencyUtil.parseByCurAmtPrecision(basecurrency, cleardecval_sh);

        BigDecimal clearpreresidualval_sh = preresidualval_db.multiply(rate);
        clearpreresidualval_sh = FaCurrencyUtil.parseByCurAmtPrecision(basecurrency, clearpreresidualval_sh);

        // The residual check is skipped when net amount equals the bill's residual value.
        // Otherwise the bill's residual must equal the card residual times the rate, rounded.
        if ((clearEntryEntity.getBigDecimal("netamount").compareTo(clearEntryEntity.getBigDecimal("preresidualval")) != 0) &&
                (clearpreresidualval.compareTo(clearpreresidualval_sh) != 0)) {
          super.addMessage(dataEntity, String.format(ResManager.loadKDString("卡片“%1$s”清理前残值“%2$s”与财务卡片的残值“%3$s”不一致，请核对是否做了其他业务。", "FaClearBillSubmitCompFieldValidator_4", "fi-fa-opplugin", new Object[0]), number, clearpreresidualval, clearpreresidualval_sh));

          continue;
        }

        // Last check, so no continue is needed; the impairment must equal the card impairment
        // times the rate, rounded.
        if (cleardecval.compareTo(cleardecval_sh) != 0) {
          super.addMessage(dataEntity, String.format(ResManager.loadKDString("卡片[%1$s]清理前减值准备[%2$s]与财务卡片的减值准备[%3$s]不一致，请核对是否做了其他业务。", "FaClearBillSubmitCompFieldValidator_5", "fi-fa-opplugin", new Object[0]), number, cleardecval, cleardecval_sh));
        }
      }
    }
  }
}
