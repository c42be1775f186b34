package kd.bd.mpdm.common.query.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

/**
 * Replacement for the base manufacturing-data app's material plan query, over the plan info stored in
 * the stand-in's {@link DataStore} as {@code mpdm_materialplan} rows.
 */
public class MaterialPlanQueryHelper {

    /** The material's plan info for the org; null when there is none. */
    public static DynamicObject getDataCacheByMaterial(DynamicObject material, DynamicObject org) {
        List<DynamicObject> plans = DataStore.find("mpdm_materialplan", new QFilter("material", "=", material.getPkValue()),
                new QFilter("createorg", "=", org.getPkValue()));
        return plans.isEmpty() ? null : plans.get(0);
    }
}
