/*
 * A page request and its result count, where pageNo starts at 1 and total is set after the query.
 */
package kd.odc.tf.common.dto;

/**
 * 分页信息：页码（从1开始）、每页条数与总数
 */
public class Pagination {

    private int pageNo;
    private int pageSize;
    /**
     * total stays 0 until setTotal is called, because the constructor sets only the page number
     * and size.
     */
    private int total;

    public Pagination(int pageNo, int pageSize) {
        this.pageNo = pageNo;
        this.pageSize = pageSize;
    }

    public int getPageNo() {
        return pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
