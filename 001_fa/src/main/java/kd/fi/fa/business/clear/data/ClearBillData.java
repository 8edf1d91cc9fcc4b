/*
 * Groups the data for one clear bill: an asset organization ID, a ClearBillHeadData header,
 * ClearBillDetailData rows grouped by key, and a source entity name. Each setter stores the given
 * reference as it is, with no copying or checks.
 */
package kd.fi.fa.business.clear.data;

import java.util.List;
import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

/**
 *<p> 清理单据信息
 */
public class ClearBillData {
    private Object assetOrgID;
    private ClearBillHeadData headData;
    /**
     * The map and its lists are shared with the caller, not copied. Keys match by the equals and
     * hashCode of whatever Object type is put in.
     */
    private Map<Object, List<ClearBillDetailData>> detailDataMap;
    private String srcEntityName;

    @SdkDeprecated
    public Object getAssetOrgID() {
        return assetOrgID;
    }

    public void setAssetOrgID(Object assetOrgID) {
        this.assetOrgID = assetOrgID;
    }

    @SdkDeprecated
    public ClearBillHeadData getHeadData() {
        return headData;
    }

    public void setHeadData(ClearBillHeadData headData) {
        this.headData = headData;
    }

    public Map<Object, List<ClearBillDetailData>> getDetailDataMap() {
        return detailDataMap;
    }

    public void setDetailDataMap(Map<Object, List<ClearBillDetailData>> detailDataMap) {
        this.detailDataMap = detailDataMap;
    }

    @SdkDeprecated
    public String getSrcEntityName() {
        return srcEntityName;
    }

    public void setSrcEntityName(String srcEntityName) {
        this.srcEntityName = srcEntityName;
    }
}
