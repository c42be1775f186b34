package kd.bos.entity;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the host platform's bill type: a type whose save operation requires the fields named
 * with {@link #addMustInputField}.
 */
public class MainEntityType extends DynamicObjectType {
    private final Set<String> mustInputFields = new LinkedHashSet<>();

    public MainEntityType(String name) {
        super(name);
    }

    /** Set-up: names a field that a save operation of this type requires. */
    public void addMustInputField(String field) {
        mustInputFields.add(field);
    }

    public Set<String> getMustInputFields() {
        return mustInputFields;
    }
}
