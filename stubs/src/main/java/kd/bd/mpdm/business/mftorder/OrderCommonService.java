package kd.bd.mpdm.business.mftorder;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Replacement for the base manufacturing-data app's work-order service: the choice among routes.
 */
public class OrderCommonService {

    /** The route whose route version takes effect latest. */
    public DynamicObject filterByorderBy(Map<Object, DynamicObject> routes) {
        DynamicObject latest = null;
        for (DynamicObject route : routes.values()) {
            if (latest == null || QFilter.compare(route.get("routeversion.effectdate"),
                    latest.get("routeversion.effectdate")) > 0) {
                latest = route;
            }
        }
        return latest;
    }
}
