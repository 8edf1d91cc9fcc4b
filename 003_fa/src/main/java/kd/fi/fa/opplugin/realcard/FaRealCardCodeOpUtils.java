/*
 * Releases the numbering held by one org's physical cards. Share records are deleted first. The
 * code-rule service then recycles bill numbers, asset numbers and, for cards that have one,
 * barcodes, in three batch calls. A null or empty array does nothing.
 */
package kd.fi.fa.opplugin.realcard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.coderule.service.CodeRuleServiceImp;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.fa.business.utils.FaCodeRulerUtils;
import kd.fi.fa.business.utils.FaShareOpUtils;

public class FaRealCardCodeOpUtils {


    public static void batchRecycleCodeAndDelShare(long orgId, DynamicObject[] realDynamics) {


        if (realDynamics != null && realDynamics.length > 0) {

            //删除共享
            FaShareOpUtils.deleteFaShare(Arrays.asList(realDynamics), "fa_card_real");

            // One service instance is reused for all three recycle calls.
            CodeRuleServiceImp imp = new CodeRuleServiceImp();			//1、回收单据编号

            List<String> billNos = new ArrayList<>(realDynamics.length);
            for (DynamicObject dataEntity : realDynamics) {
                // The bill number is read after dealBillNo runs, so the value recycled is whatever
                // that call leaves on the entity.
                FaCodeRulerUtils.dealBillNo(dataEntity);
                billNos.add(dataEntity.getString("billno"));
            }
            // billNos is filled in the same order as realDynamics, so each number lines up with
            // its card.
            imp.recycleBatchNumber("fa_card_real", realDynamics, String.valueOf(orgId), billNos.toArray(new String[0]));    // 批量回收


            //2、回收资产编码
            List<String> numbers = new ArrayList<>(realDynamics.length);
            for (DynamicObject dataEntity : realDynamics) {
                FaCodeRulerUtils.dealNumber(dataEntity);
                numbers.add(dataEntity.getString("number"));
            }

            imp.recycleBatchNumber("fa_card_real", realDynamics, String.valueOf(orgId), numbers.toArray(new String[0]));    // 批量回收

            //3、回收资产条码
            List<String> barCodes = new ArrayList<>(realDynamics.length);
            List<DynamicObject> recycleBills = new ArrayList<>(realDynamics.length);
            for (DynamicObject dataEntity : realDynamics) {
                // Cards with a blank barcode are left out of both lists, so recycleBills and
                // barCodes stay aligned index by index.
                if (StringUtils.isNotBlank(dataEntity.getString("barcode"))) {
                    FaCodeRulerUtils.dealBarCode(dataEntity);
                    barCodes.add(dataEntity.getString("barcode"));
                    recycleBills.add(dataEntity);
                }
            }
            // The third call is skipped when no card has a barcode.
            if (!barCodes.isEmpty()) {
                imp.recycleBatchNumber("fa_card_real", recycleBills.toArray(new DynamicObject[0]), String.valueOf(orgId), barCodes.toArray(new String[0]));    // 批量回收
            }
        }

    }
}
