/*
 * Reads an id from either a DynamicObject or a number, and tests whether an id is set.
 */
package kd.mmc.om.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据对象工具类
 */
public class OMDyObjUtil {

    /**
     * 取数据对象的主键，或数字本身
     *
     * @param obj 数据对象或数字
     * @return 主键，为空时返回0
     */
    public static Long getDyObjId(Object obj) {
        if (obj instanceof DynamicObject) {
            obj = ((DynamicObject) obj).getPkValue();
        }
        // Decimals are truncated, so 3.9 becomes 3. Null, strings and any non-numeric pk give 0.
        return obj instanceof Number ? Long.valueOf(((Number) obj).longValue()) : Long.valueOf(0L);
    }

    /**
     * 主键不为空且不为0
     */
    public static boolean isNotEmptyId(Long id) {
        // Both null and 0 count as empty.
        return id != null && id.longValue() != 0L;
    }
}
