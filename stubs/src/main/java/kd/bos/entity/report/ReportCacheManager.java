/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.report;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps the query parameter of each report page. */
public class ReportCacheManager implements IReportCache {
    private static final ReportCacheManager INSTANCE = new ReportCacheManager();
    private final Map<String, ReportQueryParam> params = new ConcurrentHashMap<>();

    public static ReportCacheManager getInstance() {
        return INSTANCE;
    }

    public IReportCache getCache() {
        return this;
    }

    @Override
    public void setReportQueryParam(String pageId, ReportQueryParam queryParam) {
        params.put(pageId, queryParam);
    }

    @Override
    public ReportQueryParam getReportQueryParam(String pageId) {
        return params.get(pageId);
    }
}
