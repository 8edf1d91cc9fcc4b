/*
 * Widens a report data set with one text column per asset category level. Each row is filled with
 * the names along its category's parent chain, and matching report columns are registered. All
 * rows are read first to find the deepest level, then a new data set is built with the extra
 * fields.
 */
package kd.fi.fa.report.qing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 轻分析取数工具。
 */
public class FaReportQingUtils {

    private static final String LEVEL_FIELD_PREFIX = "assetcatlevel";

    /**
     * 按资产类别层级展开：数据行的资产类别（catField）按上级链取出各级类别名称，
     * 追加字段 assetcatlevel1..N（N 为数据中最大的类别级次 levelField），并把对应的列加入列集合与列映射。
     * 类别为组织间共用的基础资料，orgField 所指的组织不影响展开。
     */
    public static DataSet getAssetLevelDs(DataSet dataSet, String algoKey, String catField, String levelField,
            String orgField, List<AbstractReportColumn> columnList, Map<String, ReportColumn> columnMap) {
        // Categories are loaded with no filter, so the org field plays no part.
        Map<Long, DynamicObject> cats = new HashMap<>();
        for (DynamicObject cat : QueryServiceHelper.query("fa_assetcategory", "id,parent,level,name", null)) {
            cats.put(cat.getLong("id"), cat);
        }
        List<Row> rows = new ArrayList<>();
        int maxLevel = 0;
        for (Row row : dataSet) {
            rows.add(row);
            // A null level counts as 0. If every level is null or 0, no columns are added.
            Integer level = row.getInteger(levelField);
            maxLevel = Math.max(maxLevel, level == null ? 0 : level);
        }
        Field[] srcFields = dataSet.getRowMeta().getFields();
        Field[] fields = new Field[srcFields.length + maxLevel];
        for (int i = 0; i < srcFields.length; i++) {
            fields[i] = new Field(srcFields[i].getName(), srcFields[i].getDataType());
        }
        for (int level = 1; level <= maxLevel; level++) {
            String key = LEVEL_FIELD_PREFIX + level;
            // Level n fills the n-th slot after the source fields.
            fields[srcFields.length + level - 1] = new Field(key, DataType.StringType);
            ReportColumn column = new ReportColumn();
            column.setCaption(new LocaleString(String.format(ResManager.loadKDString("%s级资产类别",
                    "FaReportQingUtils_0", "fi-fa-report"), level)));
            column.setFieldKey(key);
            column.setFieldType("text");
            columnList.add(column);
            columnMap.put(key, column);
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
        for (Row row : rows) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < srcFields.length; i++) {
                values[i] = row.get(srcFields[i].getName());
            }
            // A category that is not loaded leaves every level field null. For example, a level 3
            // category fills assetcatlevel3, then its level 2 parent and level 1 grandparent fill
            // 2 and 1.
            DynamicObject cat = cats.get(row.getLong(catField));
            while (cat != null) {
                int level = cat.getInt("level");
                if (level >= 1 && level <= maxLevel) {
                    values[srcFields.length + level - 1] = cat.getString("name");
                }
                // The walk stops after a category at level 1 or below, or at a parent that was not
                // loaded; levels above maxLevel are skipped.
                cat = level > 1 ? cats.get(cat.getLong("parent")) : null;
            }
            builder.append(values);
        }
        return builder.build();
    }
}
