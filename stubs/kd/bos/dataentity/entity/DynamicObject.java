/*
 * Stand-in for the platform's DynamicObject: a serializable bag of values whose property names
 * come from its DynamicObjectType. A dotted name such as "areareg.id" walks through a referenced
 * DynamicObject.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.DynamicObjectType;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            return values.get(type.checkProperty(name));
        }
        DynamicObject ref = (DynamicObject)get(name.substring(0, dot));
        return ref == null ? null : ref.get(name.substring(dot + 1));
    }

    public void set(String name, Object value) {
        values.put(type.checkProperty(name), value);
    }

    /** A number's value, a referenced object's id, 0 for null. */
    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            return ((DynamicObject)value).getLong("id");
        }
        return value == null ? 0L : ((Number)value).longValue();
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || value instanceof BigDecimal ? (BigDecimal)value : new BigDecimal(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject)get(name);
    }

    /** An unset collection is created empty and kept. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        DynamicObjectCollection rows = (DynamicObjectCollection)get(name);
        if (rows == null) {
            rows = new DynamicObjectCollection();
            set(name, rows);
        }
        return rows;
    }
}
