/*
 * Checks each book before it is reopened, the reverse of the close check. Status B and D give the
 * same not-enabled and discarded messages. Any other book is rejected unless its latest closed
 * period id is at or beyond its current period id.
 */
package kd.fi.fa.opplugin.closebook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class OpenBookValidator extends AbstractValidator {
    @Override
    public void validate() {

        // Messages are added without the bill number prefix.
        this.setAddBillNoForContent(false);

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            Object depreName = dataEntity.getDataEntity().get("depreuse.name");
            Object org = dataEntity.getDataEntity().get("org.name");

            Object status = dataEntity.getValue("status");

            if ("B".equals(status)) {
                // 未启用
                String msgTemplate = ResManager.loadKDString("核算组织\"%1$s\"、 折旧用途\"%2$s\"未启用。",
                        "FaCloseBookValidator_0", "fi-fa-opplugin", new Object[0]);
                String msg = String.format(msgTemplate, org, depreName) + "\r\n";
                this.addErrorMessage(dataEntity, msg);
            } else if ("D".equals(status)) {// 已废弃
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("核算组织\"%1$s\"、折旧用途\"%2$s\"已废弃。",
                        "FaCloseBookValidator_3", "fi-fa-opplugin", new Object[0]), org, depreName));
            } else {

                // 当前期间未关账，无需反关账
                DynamicObject curPeriod = dataEntity.getDataEntity().getDynamicObject("curperiod");
                // 获取当前期间
                Long curPeriodId = (Long) curPeriod.getPkValue();
                // The current period is read before this check, so a book with no curperiod fails
                // at the pk read above.
                DynamicObject mxClosePeriod = dataEntity.getDataEntity().getDynamicObject("mxcloseperiod");
                if (mxClosePeriod != null) {
                    Long mxPeriodId = (Long) mxClosePeriod.getPkValue();

                    // For example, with latest closed 4 and current 5 the current period is open,
                    // so the book gets an error; with 5 and 5 it passes.
                    if (mxPeriodId.compareTo(curPeriodId) < 0) {
                        String msgTemplate = ResManager.loadKDString("核算组织“%1$s”、折旧用途“%2$s”当前期间未关账，不需要反关账。",
                                "FaCloseBookValidator_2", "fi-fa-opplugin", new Object[0]);
                        String msg = String.format(msgTemplate, org, depreName) + "\r\n";
                        this.addErrorMessage(dataEntity, msg);
                    }
                } else {
                    String msgTemplate = ResManager.loadKDString("核算组织“%1$s”、折旧用途“%2$s”当前期间未关账，不需要反关账。",
                            "FaCloseBookValidator_2", "fi-fa-opplugin", new Object[0]);
                    String msg = String.format(msgTemplate, org, depreName) + "\r\n";
                    this.addErrorMessage(dataEntity, msg);
                }
            }
        }
    }
}
