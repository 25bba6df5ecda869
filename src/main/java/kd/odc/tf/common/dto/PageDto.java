/*
 * A page of query results: the Pagination that describes it and the rows of that page.
 */
package kd.odc.tf.common.dto;

import java.util.List;

/**
 * 分页结果：分页信息与当页数据
 */
public class PageDto {

    private Pagination pagination;
    private List<?> data;

    public PageDto(Pagination pagination, List<?> data) {
        this.pagination = pagination;
        this.data = data;
    }

    public Pagination getPagination() {
        return pagination;
    }

    public List<?> getData() {
        return data;
    }
}
