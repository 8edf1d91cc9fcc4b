/*
 * Looks up the base currency of the main book of the bill's org through FaBizUtils. Returns null
 * when the org field is empty or no book is found.
 */
package kd.fi.fa.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.fa.business.utils.FaBizUtils;

/**
 * 单据取值工具
 */
public class FaTransferUtils {

    /**
     * 单据核算组织（org）主账簿的本位币主键；没有组织或主账簿时为 null
     */
    public static Object getBaseCurrencyPK(IDataModel model) {
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org == null) {
            return null;
        }
        DynamicObject mainBook = FaBizUtils.getAsstBookByOrg(org.getLong("id"), "basecurrency");
        return mainBook == null ? null : mainBook.get("basecurrency");
    }
}
