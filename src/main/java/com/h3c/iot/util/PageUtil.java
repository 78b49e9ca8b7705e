/*
 * Clamps a requested page number to the last page that exists for a given total row count. It
 * rejects a page number or page size of zero or less.
 */
package com.h3c.iot.util;

import com.h3c.iot.exception.ErrorCode;
import com.h3c.iot.exception.GatewayException;

public class PageUtil {

    public static Integer pageNumHelp(Long totalCount, Integer pageSize, Integer pageNum) {
        if (pageNum <= 0 || pageSize <= 0) {
            throw new GatewayException(ErrorCode.PARAM_ERROR, "参数错误");
        }
        // An empty result still reports page 1.
        if (totalCount == 0) {
            pageNum = 1;
        } else {
            // Example: 25 rows at size 10 give remainder 5 and 2 full pages, so the last page is 3
            // and a request for page 7 returns 3. With 20 rows the last page is 2.
            int pageMod = (int) (totalCount % pageSize); //求余数
            int realPageNum = (int) (totalCount / pageSize); //求页数
            if ((pageMod == 0) && (pageNum > realPageNum)) {
                pageNum = realPageNum;
            }
            if ((pageMod != 0) && (pageNum > (realPageNum + 1))) {
                pageNum = realPageNum + 1;
            }
        }
        return pageNum;
    }
}
