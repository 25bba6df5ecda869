// Stand-in for the platform's class: one row of a data set.
package kd.bos.algo;

import java.util.Date;

public class Row {

    private final RowMeta rowMeta;
    private final Object[] values;

    Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public Object get(String name) {
        return values[rowMeta.indexOf(name)];
    }

    public Object get(int index) {
        return values[index];
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public Long getLong(String name) {
        Object value = get(name);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    public Integer getInteger(String name) {
        Object value = get(name);
        return value == null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }
}
