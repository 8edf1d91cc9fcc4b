/*
 * Maps each summary-row kind to a code string and an index, and returns a localized label for it
 * chosen by the index.
 */
package kd.fi.fa.report.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

@Deprecated
public enum SumFlagEnum{
    //不汇总
    NOT_SUM("0",0),
    //小计
    SUBTOTAL("1",1),
    //期间小计
    SUBTOTAL_PERIOD("2",2),
    //组织小计
    SUBTOTAL_ORG("3",3),
    //合计
    TOTAL("4",4);

    SumFlagEnum(String name, int index) {
        this.name = name;
        this.index = index;
    }

    private String name;
    private int index ;

    @SdkDeprecated
    public String getName() {
        // The label is picked by index, not by name; each of the five constants has a case, so the
        // default that returns the raw code only applies to an index outside 0–4.
        switch (index){
            case 0:return ResManager.loadKDString("不汇总","SumFlagEnum_0","fi-fa-report");
            case 1:return ResManager.loadKDString("小计","SumFlagEnum_1","fi-fa-report");
            case 2:return ResManager.loadKDString("期间小计","SumFlagEnum_2","fi-fa-report");
            case 3:return ResManager.loadKDString("组织小计","SumFlagEnum_3","fi-fa-report");
            case 4:return ResManager.loadKDString("合计","SumFlagEnum_4","fi-fa-report");
            default: return name;
        }
    }
    @SdkDeprecated
    public int getIndex() {
        return index;
    }
}
