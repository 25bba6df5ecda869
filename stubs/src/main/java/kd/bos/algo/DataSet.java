// Stand-in for the platform's class: an in-memory data set of named columns, read once from start to end.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int cursor;

    public DataSet(String[] fieldNames, List<Object[]> rows) {
        this.rowMeta = new RowMeta(fieldNames);
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        return new Row(rowMeta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    /** The rows still to read, from start, at most count. */
    public DataSet limit(int start, int count) {
        List<Object[]> rest = rows.subList(cursor, rows.size());
        int from = Math.min(start, rest.size());
        return new DataSet(rowMeta.getFieldNames(), new ArrayList<>(rest.subList(from, Math.min(from + count, rest.size()))));
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(fields);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(right);
    }

    private List<Object[]> rest() {
        List<Object[]> rest = new ArrayList<>(rows.subList(cursor, rows.size()));
        cursor = rows.size();
        return rest;
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    /** Groups the rows by the given columns and counts each group. */
    public class GroupbyDataSet {

        private final String[] fields;
        private String countAlias;

        GroupbyDataSet(String[] fields) {
            this.fields = fields;
        }

        /**
         * Count is the only aggregate this grouped set offers, whereas the platform's grouped data
         * set also offers sums, minimums, maximums and the like.
         */
        public GroupbyDataSet count(String alias) {
            this.countAlias = alias;
            return this;
        }

        public DataSet finish() {
            Map<List<Object>, Integer> counts = new LinkedHashMap<>();
            for (Object[] row : rest()) {
                List<Object> key = new ArrayList<>();
                for (String field : fields) {
                    key.add(row[rowMeta.indexOf(field)]);
                }
                counts.merge(key, 1, Integer::sum);
            }
            String[] names = Arrays.copyOf(fields, fields.length + 1);
            names[fields.length] = countAlias;
            List<Object[]> result = new ArrayList<>();
            counts.forEach((key, count) -> {
                List<Object> row = new ArrayList<>(key);
                row.add(count);
                result.add(row.toArray());
            });
            return new DataSet(names, result);
        }
    }

    /** Joins each row to the rows of another set whose column holds the same value; nulls where none does. */
    public class JoinDataSet {

        private final DataSet right;
        private String leftField;
        private String rightField;
        private String[] leftFields;
        private String[] rightFields;

        JoinDataSet(DataSet right) {
            this.right = right;
        }

        public JoinDataSet on(String leftField, String rightField) {
            this.leftField = leftField;
            this.rightField = rightField;
            return this;
        }

        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            return this;
        }

        public DataSet finish() {
            List<Object[]> rightRows = right.rest();
            List<Object[]> result = new ArrayList<>();
            for (Object[] left : rest()) {
                Object key = left[rowMeta.indexOf(leftField)];
                List<Object[]> matches = new ArrayList<>();
                for (Object[] one : rightRows) {
                    if (key != null && Objects.equals(text(key), text(one[right.rowMeta.indexOf(rightField)]))) {
                        matches.add(one);
                    }
                }
                if (matches.isEmpty()) {
                    matches.add(null);
                }
                for (Object[] match : matches) {
                    Object[] row = new Object[leftFields.length + rightFields.length];
                    for (int i = 0; i < leftFields.length; i++) {
                        row[i] = left[rowMeta.indexOf(leftFields[i])];
                    }
                    for (int i = 0; match != null && i < rightFields.length; i++) {
                        row[leftFields.length + i] = match[right.rowMeta.indexOf(rightFields[i])];
                    }
                    result.add(row);
                }
            }
            String[] names = new String[leftFields.length + rightFields.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = (i < leftFields.length ? leftFields[i] : rightFields[i - leftFields.length]).trim();
            }
            return new DataSet(names, result);
        }
    }
}
