/*
 * Computes quantities for component-list stock entries. aculOMUseQty works out how much of a
 * component the received base quantity of its outsourcing order row uses, loading that row from
 * pm_om_purorderbill. aculWIPQty takes issued plus fed, minus rejected, scrapped and used.
 * aculWIPQty reads useqty as stored on the entry, so it reflects a new use quantity only after
 * that value has been set on the entry.
 */
package kd.mmc.om.common.old;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bd.mpdm.common.mftorder.enums.QtyTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组件清单分录的使用数量和在制数量计算
 */
public class MftOldGenStocksUtils {

    /**
     * 在制数量 = 实发数量 + 投料数量 - 退料数量 - 报废数量 - 使用数量
     *
     * @param stockEntry 组件清单分录
     */
    public static BigDecimal aculWIPQty(DynamicObject stockEntry) {
        // Example: issued 102, fed 0, rejected 0, scrapped 0 and used 100 gives 2.
        return stockEntry.getBigDecimal("actissueqty").add(stockEntry.getBigDecimal("feedingqty"))
                .subtract(stockEntry.getBigDecimal("rejectedqty")).subtract(stockEntry.getBigDecimal("scrapqty"))
                .subtract(stockEntry.getBigDecimal("useqty"));
    }

    /**
     * 按订单分录已入库数量计算组件的使用数量；事务类型不自动扣减时使用数量不变
     *
     * @param stockEntry      组件清单分录
     * @param orderEntryPk    委外订单分录id
     * @param transactionType 事务类型
     */
    public static BigDecimal aculOMUseQty(DynamicObject stockEntry, Object orderEntryPk, DynamicObject transactionType) {
        // Without a transaction type, or when it does not deduct, the stored useqty comes back
        // unchanged.
        if (transactionType == null || !transactionType.getBoolean("deduction")) {
            return stockEntry.getBigDecimal("useqty");
        }
        BigDecimal invBaseQty = BigDecimal.ZERO;
        // Only the entry id and the received base quantity are loaded. A pk with no matching row
        // leaves invBaseQty at zero.
        DynamicObject[] orders = BusinessDataServiceHelper.load("pm_om_purorderbill", "billentry.id,billentry.invbaseqty",
                new QFilter[] { new QFilter("billentry.id", "=", orderEntryPk) });
        for (DynamicObject order : orders) {
            for (DynamicObject entry : order.getDynamicObjectCollection("billentry")) {
                // Ids are compared as strings, so a Long pk matches the entry id; if several
                // entries matched, the last one read would win.
                if (String.valueOf(orderEntryPk).equals(entry.getString("id"))) {
                    invBaseQty = entry.getBigDecimal("invbaseqty");
                }
            }
        }
        // Nothing received means nothing used: zero or less returns zero before the quantity type
        // is looked at.
        if (invBaseQty.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal demandQty = stockEntry.getBigDecimal("demandqty");
        // A REGULAR component uses its full demand as soon as anything has been received, whatever
        // the amount.
        if (QtyTypeEnum.REGULAR.getValue().equals(stockEntry.getString("qtytype"))) {
            return demandQty;
        }
        BigDecimal fixScrap = stockEntry.getBigDecimal("fixscrap");
        BigDecimal baseQty = stockEntry.getParent().getBigDecimal("baseqty");
        // Proportional use: 50 received, demand 210, fixed scrap 10 and list base 100 give 50 ×
        // 200 / 100 + 10 = 110, with the fixed scrap counted whole. A zero baseqty throws
        // ArithmeticException, and stripTrailingZeros can leave an exponent form such as 1.1E+2.
        return invBaseQty.multiply(demandQty.subtract(fixScrap)).divide(baseQty, 10, RoundingMode.HALF_UP).add(fixScrap)
                .stripTrailingZeros();
    }
}
