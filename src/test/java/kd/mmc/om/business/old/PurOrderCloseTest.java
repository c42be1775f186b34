/*
 * Runs PurOrderClose against an in-memory DataStore. Each test stores a purchase order whose rows
 * are fully in stock, a component list for each row, and sometimes a downstream bill. It then
 * closes chosen rows and reads the stored order back. The assertions cover picked pairs and pick
 * status per row, row and order close status, closer and close date, and the used and in-process
 * quantities written back to the components. Every test reads close status A as open and B as
 * closed, and expects the order to stay open while a requested row stays open.
 */
package kd.mmc.om.business.old;

import static kd.bos.servicehelper.DataStore.create;
import static kd.bos.servicehelper.DataStore.row;
import static kd.bos.servicehelper.DataStore.save;
import static kd.mmc.om.business.Fixtures.bd;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.mftorder.enums.QtyTypeEnum;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.DataStore;

class PurOrderCloseTest {
    /** A regular key part, issued in full. */
    private static final Object[] FULL = {};
    /**
     * The unit every order row is stored with. Its precision of 2 and its rounding code decide how
     * proportional picked pairs are rounded, and tests reassign it to switch the code before
     * building the next order.
     */
    private DynamicObject unit;

    @BeforeEach
    void setUp() {
        // Clearing first means each close sees only the records its own test stored.
        DataStore.clear();
        // The first test expects this user to be written as the closer, read back as 1001L.
        RequestContext.get().setUserId("1001");
        unit = save("bd_measureunits", "precision", 2, "precisionaccount", "1");
    }

    @Test
    void closesFullyPickedRowsAndTheirBillAndRecalculatesTheirComponents() {
        // Row 0 of 100 and row 1 of 50, both fully in stock, so both can close.
        DynamicObject order = order("A", true, "100", "50");
        // Row 0 has a regular part issued 102 against a demand of 100, and a type B part with
        // demand 210 and fixed scrap 10, issued 210.
        DynamicObject list = list(order, 0, new Object[] { "actissueqty", bd("102") },
                new Object[] { "qtytype", "B", "demandqty", bd("210"), "fixscrap", bd("10"), "actissueqty", bd("210") });
        list(order, 1, FULL);
        DynamicObject closed = close(order, 0, 1);
        assertEquals("B", closed.getString("closestatus"));
        assertEquals(1001L, closed.getLong("closer"));
        assertNotNull(closed.getDate("closedate"));
        for (DynamicObject entry : closed.getDynamicObjectCollection("billentry")) {
            assertQty(entry.getBigDecimal("qty"), entry.getBigDecimal("pickingpairs"));
            assertEquals("C", entry.getString("pickstatus"));
            assertEquals("B", entry.getString("rowclosestatus"));
        }
        // Regular part: used 100, in process 102 − 100 = 2. Type B part: used 210, in process 0.
        // These figures fit used = (demand − fixed scrap) × in stock / base quantity + fixed
        // scrap, that is (210 − 10) × 100 / 100 + 10 = 210.
        assertComponents(list, "100", "2", "210", "0");
    }

    @Test
    void picksRegularPartsAllOrNothingAndOthersInProportionWithStatusesAToD() {
        // A regular part one short of 10 gives no pairs at all and status A.
        assertPick("0", "A", new Object[] { "actissueqty", bd("9") });
        // An issue of 8 with these feeding, rejected and scrap quantities still counts as the full
        // 10 and gives status C.
        assertPick("10", "C", new Object[] { "actissueqty", bd("8"), "feedingqty", bd("4"), "rejectedqty", bd("1"),
                "scrapqty", bd("1") });
        // A type B part issued 7 of 30 on a row of 10 gives 7 / 30 × 10 = 2.333… pairs and status
        // B.
        Object[] sevenOfThirty = { "qtytype", "B", "demandqty", bd("30"), "actissueqty", bd("7") };
        // Rounding code 2 is expected to cut 2.333… to 2.33, and code 3 below to raise it to 2.34.
        unit = save("bd_measureunits", "precision", 2, "precisionaccount", "2");
        assertPick("2.33", "B", FULL, sevenOfThirty);
        unit = save("bd_measureunits", "precision", 2, "precisionaccount", "3");
        assertPick("2.34", "B", FULL, sevenOfThirty);
        // An issue of 40 against 30 gives 40 / 30 × 10 = 13.333…, raised to 13.34 under code 3,
        // which is still set on the unit. The status is D for picking beyond the row.
        assertPick("13.34", "D", new Object[] { "qtytype", "B", "demandqty", bd("30"), "actissueqty", bd("40") });

        // With nothing issued, a production order bill sourced from the component list moves the
        // pick status to B only when the bill's status is C; with status A the pick status stays
        // A.
        for (String status : Arrays.asList("A", "C")) {
            DynamicObject order = order("A", true, "10");
            DynamicObject list = list(order, 0, new Object[] { "actissueqty", BigDecimal.ZERO });
            save("im_mdc_omproorder", "billstatus", status, "srcbillentity", "om_componentlist", "srcbillid", list.getPkValue());
            DynamicObject entry = entry(close(order, 0), 0);
            assertQty(BigDecimal.ZERO, entry.getBigDecimal("pickingpairs"));
            assertEquals("C".equals(status) ? "B" : "A", entry.getString("pickstatus"), "production order " + status);
        }
    }

    @Test
    void controlScopesBlockOnComponentsThatMayGoNegativeWithWorkInProgress() {
        // Both parts may go negative and have 5 in process; they differ only in whether they are
        // key parts.
        Object[] nonKeyPart = { "iskeypart", false, "iscannegative", true, "wipqty", bd("5") };
        Object[] keyPart = { "iscannegative", true, "wipqty", bd("5") };
        // Control scopes A and C keep the row open even for the non-key part. Scope B lets that
        // row close and keeps a row open only for the key part.
        assertEquals("A", rowCloseStatus("A", nonKeyPart));
        assertEquals("A", rowCloseStatus("C", nonKeyPart));
        assertEquals("B", rowCloseStatus("B", nonKeyPart));
        assertEquals("A", rowCloseStatus("B", keyPart));
    }

    @Test
    void unauditedDownstreamBillsAndInboundBelowReceivedKeepTheRowOpen() {
        // Each downstream bill kind links to the order row: inbound bills through mainbillentryid,
        // the others through manuentryid.
        for (String entity : Arrays.asList("im_mdc_ominbill", "im_mdc_omproorder", "im_mdc_omreturnorder", "im_mdc_omfeedorder")) {
            DynamicObject order = order("A", true, "10");
            list(order, 0, FULL);
            DynamicObject bill = create(entity, "billstatus", "B");
            row(bill, "billentry", "im_mdc_ominbill".equals(entity) ? "mainbillentryid" : "manuentryid",
                    entry(order, 0).getPkValue());
            DataStore.put(bill);
            // While the bill has status B, the row and the order stay open, yet the row's pick
            // status is still set to C.
            DynamicObject open = close(order, 0);
            assertEquals("A", entry(open, 0).getString("rowclosestatus"), entity);
            assertEquals("A", open.getString("closestatus"), entity);
            assertEquals("C", entry(open, 0).getString("pickstatus"), entity);
            // Setting status C and storing the bill again lets the same row close on the next
            // call.
            bill.set("billstatus", "C");
            DataStore.put(bill);
            assertEquals("B", entry(close(order, 0), 0).getString("rowclosestatus"), entity);
        }
        DynamicObject order = order("A", true, "10");
        // Receiving 11 against 10 in stock also keeps the row open.
        entry(order, 0).set("receivebaseqtydown", bd("11"));
        DataStore.put(order);
        list(order, 0, FULL);
        assertEquals("A", entry(close(order, 0), 0).getString("rowclosestatus"));
    }

    @Test
    void aBlockedRowLeavesTheOrdersLaterRowsToBeRecalculatedAndClosed() {
        // Three rows of 10. Row 0 is one short on its part, row 1 is held by a status B production
        // order bill, and row 2 is clear.
        DynamicObject order = order("A", true, "10", "10", "10");
        list(order, 0, new Object[] { "actissueqty", bd("9") });
        list(order, 1, FULL);
        list(order, 2, FULL);
        DynamicObject bill = create("im_mdc_omproorder", "billstatus", "B");
        row(bill, "billentry", "manuentryid", entry(order, 1).getPkValue());
        DataStore.put(bill);
        DynamicObject closed = close(order, 0, 1, 2);
        for (int row = 0; row < 3; row++) {
            // Row 0 stays at pick status A and open, and row 1 is picked but open. Row 2 still
            // closes after the earlier rows are held, while the order stays open.
            assertEquals(row == 0 ? "A" : "C", entry(closed, row).getString("pickstatus"), "row " + row);
            assertEquals(row == 2 ? "B" : "A", entry(closed, row).getString("rowclosestatus"), "row " + row);
        }
        assertEquals("A", closed.getString("closestatus"));
    }

    @Test
    void closingSetsUsedAndInProcessQuantitiesByWhatIsInStock() {
        // A type B part with demand 210 and fixed scrap 10, all issued, beside a full regular
        // part.
        Object[] proportional = { "qtytype", "B", "demandqty", bd("210"), "fixscrap", bd("10"), "actissueqty", bd("210") };
        // With 40 of 100 in stock, the regular part uses its 100 and leaves nothing in process.
        // The type B part uses (210 − 10) × 40 / 100 + 10 = 90 and leaves 210 − 90 = 120 in
        // process.
        DynamicObject order = inStock(order("A", true, "100"), "40");
        DynamicObject list = list(order, 0, FULL, proportional);
        close(order, 0);
        assertComponents(list, "100", "0", "90", "120");

        // With nothing in stock, neither part is used, and everything issued, 100 and 210, stays
        // in process.
        order = inStock(order("A", true, "100"), "0");
        list = list(order, 0, FULL, proportional);
        close(order, 0);
        assertComponents(list, "0", "100", "0", "210");

        // Without deduction on the transaction type, the stored used quantity of 7 is kept and the
        // remaining 100 − 7 = 93 is left in process.
        order = order("A", false, "100");
        list = list(order, 0, new Object[] { "useqty", bd("7") });
        close(order, 0);
        assertComponents(list, "7", "93");
    }

    /** A stored order of the control scope with one row of each quantity, all of it in stock. */
    private DynamicObject order(String controlScope, boolean deduction, String... qtys) {
        // The transaction type carries the control scope and deduction flag that the tests vary.
        DynamicObject type = save("mpdm_transactout", "controlscope", controlScope, "deduction", deduction);
        DynamicObject order = create("pm_om_purorderbill", "transactiontype", type, "closestatus", "A");
        for (String qty : qtys) {
            // Ordered, in-stock and received quantities start equal, so no row is held by inbound
            // below received.
            row(order, "billentry", "unit", unit, "qty", bd(qty), "invbaseqty", bd(qty), "receivebaseqtydown", bd(qty),
                    "rowclosestatus", "A");
        }
        DataStore.put(order);
        return order;
    }

    /**
     * Lowers the in-stock and received quantities of row 0 together. The row therefore still
     * passes the received check, while the used quantities follow the new figure.
     */
    private static DynamicObject inStock(DynamicObject order, String qty) {
        entry(order, 0).set("invbaseqty", bd(qty));
        entry(order, 0).set("receivebaseqtydown", bd(qty));
        DataStore.put(order);
        return order;
    }

    /** Stores the component list of the order's row: each component a full regular key part changed by name and value pairs. */
    private static DynamicObject list(DynamicObject order, int row, Object[]... components) {
        DynamicObject orderRow = entry(order, row);
        // The list's base quantity equals the row's quantity.
        DynamicObject list = create("om_componentlist", "orderentryid", orderRow, "transactiontypeid",
                order.get("transactiontype"), "baseqty", orderRow.get("qty"));
        for (Object[] component : components) {
            // Each component starts as a regular key part whose demand and issue equal the row
            // quantity at 1 per unit. An empty array such as FULL therefore yields a complete
            // part.
            DynamicObject entry = row(list, "stockentry", "qtytype", QtyTypeEnum.REGULAR.getValue(), "demandqty",
                    orderRow.get("qty"), "standqty", BigDecimal.ONE, "actissueqty", orderRow.get("qty"), "issuemode", "A",
                    "isbackflush", "A", "iskeypart", true);
            // Changes come in name and value pairs; an odd count would index past the end.
            for (int i = 0; i < component.length; i += 2) {
                entry.set((String) component[i], component[i + 1]);
            }
        }
        DataStore.put(list);
        return list;
    }

    /** Asks to close those rows of the order, and answers the stored order. */
    private static DynamicObject close(DynamicObject order, int... rows) {
        List<Map<String, Long>> requested = new ArrayList<>();
        for (int row : rows) {
            Map<String, Long> map = new HashMap<>();
            // Both keys are cast to Long, so the stored keys must be Long.
            map.put("orderid", (Long) order.getPkValue());
            map.put("orderentryid", (Long) entry(order, row).getPkValue());
            requested.add(map);
        }
        new PurOrderClose(requested).doClose();
        // Reading the order back from the store means the assertions see what doClose stored.
        return DataStore.get("pm_om_purorderbill", order.getPkValue());
    }

    private void assertPick(String qty, String status, Object[]... components) {
        // A fresh order of 10 under control scope A with deduction, so only the components vary.
        DynamicObject order = order("A", true, "10");
        list(order, 0, components);
        DynamicObject entry = entry(close(order, 0), 0);
        assertQty(bd(qty), entry.getBigDecimal("pickingpairs"));
        assertEquals(status, entry.getString("pickstatus"));
    }

    private String rowCloseStatus(String controlScope, Object[] component) {
        DynamicObject order = order(controlScope, true, "10");
        // The first component is a full regular key part, so only the second one decides the row's
        // close status.
        list(order, 0, FULL, component);
        return entry(close(order, 0), 0).getString("rowclosestatus");
    }

    /** The stored components' used and in-process quantities, in pairs. */
    private static void assertComponents(DynamicObject list, String... useAndWip) {
        DynamicObjectCollection stored = DataStore.get("om_componentlist", list.getPkValue()).getDynamicObjectCollection("stockentry");
        // Expected values run in pairs per stored component, used and then in process. Fewer pairs
        // than components would index past the end.
        for (int i = 0; i < stored.size(); i++) {
            assertQty(bd(useAndWip[2 * i]), stored.get(i).getBigDecimal("useqty"));
            assertQty(bd(useAndWip[2 * i + 1]), stored.get(i).getBigDecimal("wipqty"));
        }
    }

    private static DynamicObject entry(DynamicObject order, int row) {
        return order.getDynamicObjectCollection("billentry").get(row);
    }

    private static void assertQty(BigDecimal expected, BigDecimal actual) {
        // compareTo ignores scale, so 2.33 and 2.330 match.
        assertEquals(0, expected.compareTo(actual), "expected " + expected + ", was " + actual);
    }
}
