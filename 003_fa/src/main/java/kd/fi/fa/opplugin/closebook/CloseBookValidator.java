/*
 * Checks each book before it is closed. Status B gives the not-enabled message and status D the
 * discarded message. Any other status is rejected when the latest closed period id is at or beyond
 * the current period id.
 */
package kd.fi.fa.opplugin.closebook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class CloseBookValidator extends AbstractValidator {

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
                // The template takes the organization name first and the depreciation-use name
                // second.
                String msg = String.format(msgTemplate, org, depreName) + "\r\n";
                this.addErrorMessage(dataEntity, msg);
            } else if ("D".equals(status)) {// 已废弃
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("核算组织\"%1$s\"、折旧用途\"%2$s\"已废弃。",
                        "FaCloseBookValidator_3", "fi-fa-opplugin", new Object[0]), org, depreName));
            } else {
                // 已关账，无需重复关账
                DynamicObject mxClosePeriod = dataEntity.getDataEntity().getDynamicObject("mxcloseperiod");
                // A null mxcloseperiod means nothing has been closed yet, so the book passes.
                if (mxClosePeriod != null) {
                    Long mxPeriodId = (Long) mxClosePeriod.getPkValue();
                    Long curPeriod = (Long) dataEntity.getDataEntity().getDynamicObject("curperiod").getPkValue();

                    // Period ids are compared as numbers. For example, with latest closed 5 and
                    // current 5 the book is already closed and gets an error; with 4 and 5 it
                    // passes.
                    if (mxPeriodId.compareTo(curPeriod) >= 0) {
                        String msgTemplate = ResManager.loadKDString("核算组织“%1$s”、折旧用途“%2$s”当前期间已关账，无需重复关账。",
                                "FaCloseBookValidator_1", "fi-fa-opplugin", new Object[0]);
                        String msg = String.format(msgTemplate, org, depreName) + "\r\n";
                        this.addErrorMessage(dataEntity, msg);
                    }
                }
            }
        }
    }

}
