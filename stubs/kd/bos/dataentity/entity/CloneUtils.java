/*
 * Stand-in for the platform's CloneUtils: deep-copies a DynamicObject and the rows of its
 * collections, keeps referenced objects as references and, when clearPrimaryKeyValue is set,
 * clears the id of the copy and of its rows so that a save gives them new ones.
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(Object source) {
        DynamicObject from = (DynamicObject)source;
        DynamicObject copy = new DynamicObject(from.getDataEntityType());
        for (IDataEntityProperty prop : from.getDataEntityType().getProperties()) {
            Object value = from.get(prop.getName());
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (DynamicObject row : (DynamicObjectCollection)value) {
                    rows.add((DynamicObject)clone(row));
                }
                value = rows;
            }
            copy.set(prop.getName(), value);
        }
        if (clearPrimaryKeyValue) {
            copy.set("id", null);
        }
        return copy;
    }
}
