/*
 * Writes the clear period id given at construction into the clearperiod field of every card it
 * handles, replacing the card's existing value.
 */
package kd.fi.fa.opplugin.restartrealbill.handlers;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.dao.impl.IBizSetCardDataHandler;

public class FaReStartRealUnAuditClearAllFinCardHandler implements IBizSetCardDataHandler {

    private Long clearPeriodid;

    public FaReStartRealUnAuditClearAllFinCardHandler(Long clearPeriodid) {
        this.clearPeriodid = clearPeriodid;
    }

    @Override
    public void handle(DynamicObject finCardDynObj) {
        finCardDynObj.set("clearperiod", this.clearPeriodid);
    }
}
