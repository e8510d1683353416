/*
 * Stand-in for the platform's entity type: the property names a DynamicObject may hold.
 */
package kd.bos.dataentity.metadata;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<String> names;

    public DynamicObjectType(String... names) {
        this.names = List.of(names);
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        names.forEach(name -> properties.add(() -> name));
        return properties;
    }

    public String checkProperty(String name) {
        if (!names.contains(name)) {
            throw new IllegalArgumentException("no property " + name + " in " + names);
        }
        return name;
    }
}
