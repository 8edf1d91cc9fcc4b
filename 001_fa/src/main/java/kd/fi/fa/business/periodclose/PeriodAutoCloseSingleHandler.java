/*
 * Runs the period close for a single asset book through PeriodCloseFacade in two ways.
 * forIntelligence lets any failure propagate to the caller. forCenter catches the failure, logs it
 * with the plugin's class name, the cache key and the book id, and reports the outcome in a map
 * keyed by class.
 */
package kd.fi.fa.business.periodclose;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 单个资产账簿的结账（智能结账、结账中心）
 */
public class PeriodAutoCloseSingleHandler {

    private static final Log logger = LogFactory.getLog(PeriodAutoCloseSingleHandler.class);

    private final AbstractOperationServicePlugIn plugin;

    public PeriodAutoCloseSingleHandler(AbstractOperationServicePlugIn plugin) {
        this.plugin = plugin;
    }

    /**
     * 智能结账：结账失败时异常抛给调用方
     */
    public void forIntelligence(DynamicObject assetBook) {
        new PeriodCloseFacade().periodClose(assetBook.getPkValue());
    }

    /**
     * 结账中心：结果放 Boolean（是否已进入下一期间）或 Exception（失败原因）
     */
    public Map<Class<?>, Object> forCenter(DynamicObject assetBook, String closeCacheKey) {
        Map<Class<?>, Object> result = new HashMap<>(1);
        Object bookId = assetBook.getPkValue();
        // Read from the passed object before closing. The book is reloaded afterwards because the
        // facade saves its own loaded copy, and the passed object would still show the old period.
        long periodBefore = assetBook.getLong("curperiod_id");
        try {
            new PeriodCloseFacade().periodClose(bookId);
            DynamicObject book = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(bookId, "fa_assetbook", "id,curperiod");
            // True when the stored period changed, for example 203 before the close and 204 after
            // it.
            result.put(Boolean.class, book.getLong("curperiod_id") != periodBefore);
        } catch (Exception e) {
            logger.error(plugin.getClass().getSimpleName() + " " + closeCacheKey + ": " + bookId, e);
            // The map always holds exactly one key: Boolean.class on success, or Exception.class
            // when the close or the reload throws.
            result.put(Exception.class, e);
        }
        return result;
    }
}
