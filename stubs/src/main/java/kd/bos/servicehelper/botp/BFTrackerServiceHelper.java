package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

/**
 * Stand-in for the host platform's bill tracker: the saved bills that record one of the source bills in
 * {@code srcbillentity} and {@code srcbillid}, as {@link ConvertServiceHelper} writes them.
 */
public class BFTrackerServiceHelper {

    public static Map<String, HashSet<Long>> findTargetBills(String sourceEntity, Long[] sourceIds) {
        Map<String, HashSet<Long>> targets = new HashMap<>();
        for (String entity : DataStore.entities()) {
            for (DynamicObject bill : DataStore.find(entity, new QFilter("srcbillentity", "=", sourceEntity),
                    new QFilter("srcbillid", "in", Arrays.asList(sourceIds)))) {
                targets.computeIfAbsent(entity, k -> new HashSet<>()).add(bill.getLong("id"));
            }
        }
        return targets;
    }
}
