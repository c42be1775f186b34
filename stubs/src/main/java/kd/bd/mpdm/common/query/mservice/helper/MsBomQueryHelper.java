package kd.bd.mpdm.common.query.mservice.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Replacement for the base manufacturing-data app's BOM query, over the BOMs stored in the stand-in's
 * store as {@code pdm_mftbom} rows.
 */
public class MsBomQueryHelper {

    /** The first enabled BOM of the material and org, of one of the types (any, for null), in effect on the date; else null. */
    public static DynamicObject getBomFromCache(DynamicObject material, Long orgId, DynamicObject manuVersion,
            Set<Long> bomTypeIds, Date date, String fields, String orderBy) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("material", "=", material.getPkValue()));
        filters.add(new QFilter("createorg", "=", orgId));
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("effectdate", "<=", date));
        filters.add(new QFilter("invaliddate", ">=", date));
        if (bomTypeIds != null) {
            filters.add(new QFilter("type", "in", bomTypeIds));
        }
        return BusinessDataServiceHelper.loadSingleFromCache("pdm_mftbom", filters.toArray(new QFilter[0]));
    }
}
