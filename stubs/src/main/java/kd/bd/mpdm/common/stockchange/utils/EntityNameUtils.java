package kd.bd.mpdm.common.stockchange.utils;

import java.util.Arrays;
import java.util.List;

/**
 * Replacement for the base manufacturing-data app's entity names of the stock-change bills.
 */
public class EntityNameUtils {

    public static List<String> getAllStockChangeName() {
        return Arrays.asList("om_stockchange", "om_xxstockchange");
    }
}
