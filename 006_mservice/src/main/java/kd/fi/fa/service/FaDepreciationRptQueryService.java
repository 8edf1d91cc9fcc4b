/*
 * Takes its parameters as a name-to-value map and returns rows as maps.
 */
package kd.fi.fa.service;

import java.util.List;
import java.util.Map;

/**
 * 折旧账簿查询服务：按组织、折旧用途与期间范围返回折旧数据行。
 */
public interface FaDepreciationRptQueryService {

    List<Map<String, Object>> query(Map<String, Object> queryParam);
}
