package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Replacement for the base manufacturing-data app's multi-select utilities: each row of a multi-select
 * field refers to its base data in {@code fbasedataid}.
 */
public class MulBaseDataUtils {

    public static List<Long> getPkValuesByMulData(DynamicObjectCollection rows) {
        List<Long> pks = new ArrayList<>();
        for (DynamicObject row : rows) {
            pks.add(row.getLong("fbasedataid.id"));
        }
        return pks;
    }
}
