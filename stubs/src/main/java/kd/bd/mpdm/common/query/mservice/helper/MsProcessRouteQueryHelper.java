package kd.bd.mpdm.common.query.mservice.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

/**
 * Replacement for the base manufacturing-data app's process-route query, over the routes stored in
 * the stand-in's {@link DataStore} as {@code pdm_route} rows.
 */
public class MsProcessRouteQueryHelper {

    /** The material's routes of the org, by id; null when there is none. */
    public static Object queryRouteMapFromCache(DynamicObject material, DynamicObject org, String fields) {
        Map<Object, DynamicObject> routes = new LinkedHashMap<>();
        for (DynamicObject route : DataStore.find("pdm_route", new QFilter("material", "=", material.getPkValue()),
                new QFilter("createorg", "=", org.getPkValue()))) {
            routes.put(route.getPkValue(), route);
        }
        return routes.isEmpty() ? null : routes;
    }
}
