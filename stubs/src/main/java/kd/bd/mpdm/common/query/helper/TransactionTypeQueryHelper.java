package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Replacement for the base manufacturing-data app's transaction-type queries.
 */
public class TransactionTypeQueryHelper {

    /** The type's rework flag. */
    public static boolean isReworkTransType(DynamicObject transactionType) {
        return transactionType.getBoolean("isrework");
    }
}
