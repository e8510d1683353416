/*
 * Stand-in for the HR base layer's HRBaseServiceHelper: an in-memory table per entity name, shared
 * in the process. Loads return copies and save stores copies, as a database would.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();
    private static long lastId = 100000L;
    private final Map<Long, DynamicObject> table;

    public HRBaseServiceHelper(String entityName) {
        table = TABLES.computeIfAbsent(entityName, name -> new LinkedHashMap<>());
    }

    /** The first object that meets every filter, or null. */
    public DynamicObject loadDynamicObject(QFilter[] filters) {
        DynamicObject[] found = loadDynamicObjectArray(filters);
        return found.length == 0 ? null : found[0];
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return table.values().stream().filter(obj -> Arrays.stream(filters).allMatch(filter -> filter.test(obj)))
            .map(HRBaseServiceHelper::copy).toArray(DynamicObject[]::new);
    }

    public void deleteByFilter(QFilter[] filters) {
        table.values().removeIf(obj -> Arrays.stream(filters).allMatch(filter -> filter.test(obj)));
    }

    /** Gives a new id to each object and row that has none, stores them and returns them. */
    public Object[] save(DynamicObjectCollection objects) {
        for (DynamicObject obj : objects) {
            giveIds(obj);
            table.put(obj.getLong("id"), copy(obj));
        }
        return objects.toArray();
    }

    private static void giveIds(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", ++lastId);
        }
        for (IDataEntityProperty prop : obj.getDataEntityType().getProperties()) {
            if (obj.get(prop.getName()) instanceof DynamicObjectCollection) {
                obj.getDynamicObjectCollection(prop.getName()).forEach(HRBaseServiceHelper::giveIds);
            }
        }
    }

    private static DynamicObject copy(DynamicObject obj) {
        return (DynamicObject)new CloneUtils(false, false).clone(obj);
    }
}
