package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's unit conversion, by the rates stored in {@link DataStore} as
 * {@code bd_measureunitconv} rows: one {@code unit} holds {@code rate} of the {@code baseunit}, for the
 * {@code material} or, without one, for any.
 */
public class UnitConvertHelper {

    /** The quantity in the base unit as a quantity in the unit; without a rate, null and the reason in errMsg. */
    public static BigDecimal calculateNewQty(BigDecimal qty, long unitId, long baseUnitId, long materialId,
            StringBuilder errMsg) {
        if (unitId == baseUnitId) {
            return qty;
        }
        for (DynamicObject conv : DataStore.find("bd_measureunitconv", new QFilter("unit", "=", unitId),
                new QFilter("baseunit", "=", baseUnitId))) {
            if (conv.get("material") == null || conv.getLong("material") == materialId) {
                return qty.divide(conv.getBigDecimal("rate"), 10, RoundingMode.HALF_UP).stripTrailingZeros();
            }
        }
        errMsg.append("No conversion rate from unit ").append(baseUnitId).append(" to unit ").append(unitId)
                .append(" for material ").append(materialId).append('.');
        return null;
    }
}
