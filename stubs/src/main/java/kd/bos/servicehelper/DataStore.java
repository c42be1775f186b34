package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's database: one in-memory store of saved bills by entity name and
 * primary key, behind the stand-in's load, query and save services. Loads answer copies, so only a
 * save changes what is stored. The set-up methods build and store the example's and tests' data.
 */
public final class DataStore {
    private static final Map<String, Map<String, DynamicObject>> BILLS = new LinkedHashMap<>();

    private DataStore() {
    }

    /** Gives the bill and its entry rows an id where they have none, and stores a copy. */
    public static synchronized void put(DynamicObject bill) {
        giveIds(bill);
        BILLS.computeIfAbsent(bill.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                .put(String.valueOf(bill.getPkValue()), bill.copy());
    }

    /** A copy of the stored bill with that pk, given as a number or as text; null if there is none. */
    public static synchronized DynamicObject get(String entity, Object pk) {
        DynamicObject bill = BILLS.getOrDefault(entity, new LinkedHashMap<>()).get(String.valueOf(pk));
        return bill == null ? null : bill.copy();
    }

    /** Copies of the stored bills of the entity that pass every filter, in the order they were first stored. */
    public static synchronized List<DynamicObject> find(String entity, QFilter... filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject bill : BILLS.getOrDefault(entity, new LinkedHashMap<>()).values()) {
            boolean passes = true;
            for (QFilter filter : filters) {
                passes &= filter.test(bill);
            }
            if (passes) {
                found.add(bill.copy());
            }
        }
        return found;
    }

    public static synchronized List<String> entities() {
        return new ArrayList<>(BILLS.keySet());
    }

    /** Set-up: forgets everything stored. */
    public static synchronized void clear() {
        BILLS.clear();
    }

    /** Set-up: a new, unsaved object of the entity with the given name and value pairs. */
    public static DynamicObject create(String entity, Object... nameValues) {
        return fill(new DynamicObject(EntityMetadataCache.getDataEntityType(entity)), nameValues);
    }

    /** Set-up: creates an object as {@link #create} does and stores it; it answers with its id. */
    public static DynamicObject save(String entity, Object... nameValues) {
        DynamicObject bill = create(entity, nameValues);
        put(bill);
        return bill;
    }

    /** Set-up: adds a row with the given name and value pairs to the entry of the bill. */
    public static DynamicObject row(DynamicObject bill, String entry, Object... nameValues) {
        return fill(bill.getDynamicObjectCollection(entry).addNew(), nameValues);
    }

    private static DynamicObject fill(DynamicObject object, Object... nameValues) {
        for (int i = 0; i < nameValues.length; i += 2) {
            object.set((String) nameValues[i], nameValues[i + 1]);
        }
        return object;
    }

    private static void giveIds(DynamicObject object) {
        Object pk = object.getPkValue();
        if (pk == null || "0".equals(pk.toString())) {
            object.set("id", ORM.create().genLongIds(object.getDataEntityType().getName(), 1)[0]);
        }
        for (Object value : object.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    giveIds(row);
                }
            }
        }
    }
}
