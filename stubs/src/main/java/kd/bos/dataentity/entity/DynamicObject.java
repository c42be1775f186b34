package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the host platform's data object: properties by name. A dotted name reads through
 * referenced objects; unset fields read as 0, false, {@code BigDecimal.ZERO} or null; numbers convert
 * between their types.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The bill or row whose entry holds this row; null for a bill. */
    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            return values.get(name);
        }
        Object ref = values.get(name.substring(0, dot));
        return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        return toDecimal(get(name));
    }

    public long getLong(String name) {
        return toDecimal(get(name)).longValue();
    }

    public int getInt(String name) {
        return toDecimal(get(name)).intValue();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || "true".equals(value.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /** The rows of entry {@code name}; an entry read first is created empty and kept. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object rows = values.get(name);
        if (rows == null) {
            rows = new DynamicObjectCollection(type.getEntryType(name), this);
            values.put(name, rows);
        }
        return (DynamicObjectCollection) rows;
    }

    /** Stand-in: the properties as they are set, entries included. */
    public Map<String, Object> values() {
        return Collections.unmodifiableMap(values);
    }

    /** Stand-in: a copy with copies of its entry rows; referenced objects are shared. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            copy.values.put(entry.getKey(), value instanceof DynamicObjectCollection
                    ? ((DynamicObjectCollection) value).copyTo(copy) : value);
        }
        return copy;
    }

    private static BigDecimal toDecimal(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
