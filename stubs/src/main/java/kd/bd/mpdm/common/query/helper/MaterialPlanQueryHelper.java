package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Replacement for the base manufacturing-data app's material plan query, over the plan info stored in
 * the stand-in's store as {@code mpdm_materialplan} rows.
 */
public class MaterialPlanQueryHelper {

    /** The material's plan info for the org; null when there is none. */
    public static DynamicObject getDataCacheByMaterial(DynamicObject material, DynamicObject org) {
        return BusinessDataServiceHelper.loadSingleFromCache("mpdm_materialplan", new QFilter[] {
                new QFilter("material", "=", material.getPkValue()), new QFilter("createorg", "=", org.getPkValue()) });
    }
}
