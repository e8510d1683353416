/*
 * Stand-in for the platform's QFilter: a condition on a property ("=" or "in"), joined by and() to
 * further conditions. A dotted property walks through references, a referenced object compares by
 * its id and numbers compare by value.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Whether the object meets this condition and every condition joined to it. */
    public boolean test(DynamicObject obj) {
        Object actual = comparable(obj.get(property));
        boolean met = "in".equals(cp) ? ((Collection<?>)value).stream().anyMatch(v -> Objects.equals(comparable(v), actual))
            : Objects.equals(comparable(value), actual);
        return met && ands.stream().allMatch(filter -> filter.test(obj));
    }

    private static Object comparable(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject)value).get("id");
        }
        return value instanceof Number ? new BigDecimal(value.toString()).stripTrailingZeros() : value;
    }
}
