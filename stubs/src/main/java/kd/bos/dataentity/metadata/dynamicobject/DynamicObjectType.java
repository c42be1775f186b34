package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Stand-in for the host platform's dynamic object type: a name, and one row type for each entry key.
 */
public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final Map<String, DynamicObjectType> entryTypes = new HashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The type of the rows of this type's entry {@code key}. */
    public synchronized DynamicObjectType getEntryType(String key) {
        return entryTypes.computeIfAbsent(key, DynamicObjectType::new);
    }
}
