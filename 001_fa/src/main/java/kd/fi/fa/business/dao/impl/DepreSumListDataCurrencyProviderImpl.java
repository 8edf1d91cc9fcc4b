/*
 * Maps currency numbers to bd_currency objects loaded with id, number, name, amount precision and
 * sign, in one query.
 */
package kd.fi.fa.business.dao.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.dao.IFaListDataCurrencyProvider;

/**
 * 折旧汇总列表的本位币：按币种编码取币种（bd_currency）。
 */
public class DepreSumListDataCurrencyProviderImpl implements IFaListDataCurrencyProvider {

    @Override
    public Map<String, DynamicObject> getCurrency(List<String> currencyNumbers) {
        Map<String, DynamicObject> result = new HashMap<>(currencyNumbers.size());
        // An empty list returns an empty map and runs no query.
        if (currencyNumbers.isEmpty()) {
            return result;
        }
        for (DynamicObject currency : BusinessDataServiceHelper.load("bd_currency", "id,number,name,amtprecision,sign",
                new QFilter[] {new QFilter("number", "in", currencyNumbers)})) {
            // A number with no matching currency is absent from the map, so a lookup by that
            // number gives null.
            result.put(currency.getString("number"), currency);
        }
        return result;
    }
}
