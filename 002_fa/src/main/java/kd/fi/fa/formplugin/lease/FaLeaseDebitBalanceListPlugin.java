/*
 * Orders lease debit balance lists by organisation id, then contract number ascending, then
 * amortization period descending.
 */
package kd.fi.fa.formplugin.lease;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public class FaLeaseDebitBalanceListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String orderBy = "org.id asc,leasecontract.number asc,amortizationperiod desc";
        e.setOrderBy(orderBy);
    }

}
