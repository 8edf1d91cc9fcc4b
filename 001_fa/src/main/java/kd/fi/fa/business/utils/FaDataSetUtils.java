/*
 * Lists a DataSet's column names from its row metadata; the LinkedHashSet keeps column order and
 * collapses repeated names.
 */
package kd.fi.fa.business.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;

/**
 * 数据集工具。
 */
public class FaDataSetUtils {

    /**
     * 数据集的字段名，按字段顺序。
     */
    public static Set<String> getFieldsByDataSet(DataSet dataSet) {
        Set<String> fields = new LinkedHashSet<>();
        for (Field field : dataSet.getRowMeta().getFields()) {
            fields.add(field.getName());
        }
        return fields;
    }
}
