/*
 * Both queries take a loosely typed parameter map and return each result row as a map.
 */
package kd.fi.fa.service;

import java.util.List;
import java.util.Map;

/**
 * 卡片查询服务：卡片清单与卡片折旧预测。
 */
public interface FaCardListService {

    List<Map<String, Object>> queryAssetCard(Map<String, Object> queryParamMap);

    List<Map<String, Object>> queryCardDepreForecast(Map<String, Object> queryParamMap);
}
