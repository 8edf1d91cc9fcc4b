/*
 * Enforces and defaults the main-line rule for purchase-to-asset bills whose buildway is "3",
 * where one asset entry row carries ismainline. checkAndMainLine returns a message when more than
 * one row is flagged, and setDefaultMainLine flags the first row when none is. Both use
 * getMainLineCount, and both do nothing for other build ways.
 */
package kd.fi.fa.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

public class FaPurchaseCompleteBuildUtils {
    public static String checkAndMainLine(DynamicObject bill){
        String buildWay = bill.getString("buildway");
        if("3".equals(buildWay)){
            //整单建卡校验
            DynamicObjectCollection assetEntry = bill.getDynamicObjectCollection("assetsentry");
            // Only a count above one is an error; zero flagged rows passes this check.
            int mainLineCount = getMainLineCount(assetEntry);
            if(mainLineCount > 1){
                return ResManager.loadKDString("采购转固单整单建卡有且仅有一个主信息行。",
                        "FaPurchaseCompleteBuildUtils_0", "fi-fa-opplugin", new Object[0]);
            }
        }
        return null;
    }

    public static void setDefaultMainLine(DynamicObject bill){
        String buildWay = bill.getString("buildway");
        if("3".equals(buildWay)){
            //整单建卡默认首行为主信息行
            DynamicObjectCollection assetEntry = bill.getDynamicObjectCollection("assetsentry");
            int mainLineCount = getMainLineCount(assetEntry);
            // An empty entry collection is left as is, so a bill without rows stays without a main
            // line.
            if(mainLineCount == 0 && !assetEntry.isEmpty()){
                assetEntry.get(0).set("ismainline",true);
            }
        }
    }

    private static int getMainLineCount(DynamicObjectCollection assetEntry) {
        int i = 0;
        for (DynamicObject entry : assetEntry) {
            boolean isMainLine = entry.getBoolean("ismainline");
            if(isMainLine){i++;}
            // Counting stops at two, so the result is 0, 1 or 2; callers learn only none, one or
            // several.
            if(i>1){
                break;
            }
        }
        return i;
    }
}
