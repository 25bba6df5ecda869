/*
 * Builds the paging part of a response as a map of page number and page size, with the total added
 * only when withTotal is set.
 */
package kd.odc.tf.business.infra.util;

import java.util.HashMap;
import java.util.Map;

public class PageUtils {
    public static Map<String, Object> constructPageResult(int pageNo, int pageSize, boolean withTotal, int total) {
        Map<String, Object> result = new HashMap<>(10);
        result.put("page_no", pageNo);
        result.put("page_size", pageSize);
        if (withTotal) {
            result.put("total", total);
        }
        return result;
    }
}
