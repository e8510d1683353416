/*
 * Stand-in for the HR base layer's HRObjectUtils.
 */
package kd.hr.hbp.common.util;

import java.util.Collection;
import java.util.Map;

public class HRObjectUtils {
    /** null, an empty string, collection or map. */
    public static boolean isEmpty(Object obj) {
        return obj == null || obj instanceof CharSequence && ((CharSequence)obj).length() == 0
            || obj instanceof Collection && ((Collection<?>)obj).isEmpty() || obj instanceof Map && ((Map<?, ?>)obj).isEmpty();
    }
}
