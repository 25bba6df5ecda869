// Stand-in for the platform's class: the column names of a data set.
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {

    private final String[] fieldNames;

    public RowMeta(String[] fieldNames) {
        this.fieldNames = fieldNames;
    }

    public String[] getFieldNames() {
        return fieldNames.clone();
    }

    int indexOf(String name) {
        int index = Arrays.asList(fieldNames).indexOf(name.trim());
        if (index < 0) {
            throw new IllegalArgumentException("no column " + name + " in " + Arrays.toString(fieldNames));
        }
        return index;
    }
}
