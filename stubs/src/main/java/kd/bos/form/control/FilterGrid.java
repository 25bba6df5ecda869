// Stand-in for the platform's control: keeps the filter columns and entity number it is given.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

public class FilterGrid {

    private List<Map<String, Object>> filterColumns;
    private String entityNumber;

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
