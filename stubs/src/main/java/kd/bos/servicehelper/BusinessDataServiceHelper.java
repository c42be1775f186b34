package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's data loading service: copies of the bills in {@link DataStore}.
 * The field lists are not needed: a copy holds all of its fields.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = DataStore.get(type.getName(), pk);
            if (bill != null) {
                bills.add(bill);
            }
        }
        return bills.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return DataStore.find(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        List<DynamicObject> bills = DataStore.find(entity, filters);
        // orderBy is read as a single property name, ascending; the platform's order clause can
        // also take several fields and desc.
        bills.sort((a, b) -> QFilter.compare(a.get(orderBy), b.get(orderBy)));
        return bills.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return DataStore.get(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return DataStore.get(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        List<DynamicObject> bills = DataStore.find(entity, filters);
        return bills.isEmpty() ? null : bills.get(0);
    }

    /** References are held as objects already: there is nothing to fill. */
    public static void loadRefence(Object[] dataEntitys, IDataEntityType type) {
    }
}
