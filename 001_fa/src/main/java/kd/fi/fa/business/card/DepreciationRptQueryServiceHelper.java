/*
 * Creates a fresh DepreciationRptQueryServiceImpl for each call, passes the extra financial card
 * fields to it and returns its full, unbatched query result as one DataSet.
 */
package kd.fi.fa.business.card;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.fa.business.service.DepreciationRptQueryServiceImpl;

/**
 * 折旧报表取数服务入口（不分批）。
 */
public class DepreciationRptQueryServiceHelper {

    /**
     * 按报表过滤条件查询全部组织的折旧数据，附带 otherFinFields 指定的财务卡片字段。
     */
    public static DataSet queryFullDepreciationData(String algoKey, ReportQueryParam queryParam, Set<String> otherFinFields) {
        DepreciationRptQueryServiceImpl service = new DepreciationRptQueryServiceImpl(algoKey, queryParam, false, null);
        service.setOtherFinFields(otherFinFields);
        return service.queryAll();
    }
}
