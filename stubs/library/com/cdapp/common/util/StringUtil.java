/*
 * Stand-in for the in-house common library (com.cdapp.common), which no registry serves:
 * only the member this service calls.
 */
package com.cdapp.common.util;

public class StringUtil {

    public static boolean isNotEmpty(String str) {
        return str != null && !str.isEmpty();
    }
}
