/*
 * Copies rows out of a DataSet into a list of maps, one map per row keyed by column name.
 */
package kd.odc.tf.common.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * 查询结果：每行为列名到值的映射
 */
public class QueryObject {

    private List<Map<String, Object>> rows = new ArrayList<>();

    /**
     * 读取数据集中至多 limit 行
     */
    public void setRows(DataSet dataSet, int limit) {
        // The column names are read once from the row meta and used for every row.
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        // Each call replaces the previous rows instead of adding to them.
        rows = new ArrayList<>();
        // Reading stops at limit, so rows past it stay unread in the DataSet; a limit of 0 or less
        // gives an empty list.
        while (rows.size() < limit && dataSet.hasNext()) {
            Row row = dataSet.next();
            Map<String, Object> map = new HashMap<>(fieldNames.length * 2);
            for (String fieldName : fieldNames) {
                map.put(fieldName, row.get(fieldName));
            }
            rows.add(map);
        }
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }
}
