/*
 * Stand-in for the HR base layer's HRStringUtils.
 */
package kd.hr.hbp.common.util;

import java.util.Objects;

public class HRStringUtils {
    public static boolean isNotEmpty(String str) {
        return str != null && !str.isEmpty();
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }
}
