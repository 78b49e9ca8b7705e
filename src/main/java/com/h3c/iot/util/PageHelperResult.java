/*
 * Holds one page of query results with the total row count, page number and page size. Lombok
 * generates the accessors and the all-argument constructor that build calls.
 */
package com.h3c.iot.util;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class PageHelperResult {

    private Long totalCount;
    private Integer pageNum;
    private Integer PageSize;
    private List<?> list;

    public static PageHelperResult build(Long totalCount, Integer pageNum, Integer pageSize, List list) {
        return new PageHelperResult(totalCount, pageNum, pageSize, list);
    }
}
