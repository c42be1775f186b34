/*
 * Tests how OmMftOrderDataHelper fills empty fields of manufacturing order rows, and the lookups
 * it also offers on their own, against an in-memory DataStore. The setup stores: orgs with
 * receiving relations; a plant whose product transaction type carries a BOM type; units with a
 * box-to-piece conversion; gear and shaft manufacturing info; manufacturing versions split by
 * quantity; routes with dated versions; a gear BOM; and two material plans. batchSetDefValue is
 * checked end to end. Transaction types, receipt limits, planned end, receiving orgs, BOM and
 * route caching, version choice and yield rate are each checked directly.
 */
package kd.mmc.om.business.order;

import static kd.bos.servicehelper.DataStore.create;
import static kd.bos.servicehelper.DataStore.row;
import static kd.bos.servicehelper.DataStore.save;
import static kd.mmc.om.business.Fixtures.bd;
import static kd.mmc.om.business.Fixtures.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DataStore;

class OmMftOrderDataHelperTest {
    private DynamicObject company;
    private DynamicObject plant;
    private DynamicObject shop;
    private DynamicObject store;
    private DynamicObject depot;
    /**
     * The base unit of every row, with precision 2 and rounding code 1; a box converts to 10 of
     * it.
     */
    private DynamicObject pcs;
    private DynamicObject bomType;
    private DynamicObject gear;
    private DynamicObject shaft;
    /**
     * The manufacturing info of gear and shaft, which order rows refer to as their material.
     */
    private DynamicObject gearMft;
    private DynamicObject shaftMft;

    @BeforeEach
    void setUp() {
        DataStore.clear();
        // Company and plant are accounting orgs. Shop is not an accounting org and points at
        // company, which is how it reaches the depot.
        company = save("bos_org", "number", "CO", "fisaccounting", true);
        plant = save("bos_org", "number", "PLANT", "fisaccounting", true);
        shop = save("bos_org", "number", "SHOP", "fisaccounting", false, "company", company);
        store = save("bos_org", "number", "STORE", "fisaccounting", false);
        depot = save("bos_org", "number", "DEPOT", "fisaccounting", false);
        // Relations from view type 10 to 05: plant to store, and company to depot.
        relation(plant, "10", store, "05");
        relation(company, "10", depot, "05");
        bomType = save("mpdm_bomtype");
        // The plant's product type, marked isfault, points at the type with this fixed id. The
        // shop's type is unmarked and points at a type made on the spot; both are of domain 5.
        DynamicObject preset = create("mpdm_transacttype", "id", Long.valueOf("1213802446967548928"), "domain", "5");
        DataStore.put(preset);
        DynamicObject plantType = create("mpdm_transactproduct", "number", "TP-PLANT", "createorg", plant, "status", "C",
                "enable", "1", "isfault", true, "transactiontype", preset);
        // Its BOM type list holds bomType, the type the gear BOM is stored with.
        row(plantType, "bomtypes", "fbasedataid", bomType);
        DataStore.put(plantType);
        save("mpdm_transactproduct", "number", "TP-SHOP", "createorg", shop, "status", "C", "enable", "1", "isfault", false,
                "transactiontype", save("mpdm_transacttype", "domain", "5"));
        pcs = save("bd_measureunits", "number", "pcs", "precision", 2, "precisionaccount", "1");
        DynamicObject box = save("bd_measureunits", "number", "box", "precision", 0, "precisionaccount", "1");
        // One box is 10 pieces, which turns 120 pieces into 12 boxes.
        save("bd_measureunitconv", "unit", box, "baseunit", pcs, "rate", bd("10"));
        gear = save("bd_material", "number", "GEAR");
        shaft = save("bd_material", "number", "SHAFT");
        // Gear is received by store into WH, made in boxes, with receipt limits 10 percent above
        // and 5 percent below.
        gearMft = save("bd_materialmftinfo", "masterid", gear, "inwarorg", store, "inwarehouse", save("bd_warehouse", "number", "WH"),
                "isstoragelimit", true, "rcvinhighlimit", bd("10"), "rcvinlowlimit", bd("5"), "mftunit", box, "departmentorgid", plant);
        shaftMft = save("bd_materialmftinfo", "masterid", shaft, "mftunit", pcs, "departmentorgid", plant);
        DynamicObject altRoute = save("pdm_route", "number", "ROUTE-ALT");
        // MV-SMALL covers 1 to 99 on the alternate route. MV-GEAR covers 100 to 200 on ROUTE-GEAR,
        // whose replacement is the alternate route.
        version("MV-SMALL", "1", "99", altRoute);
        version("MV-GEAR", "100", "200", save("pdm_route", "number", "ROUTE-GEAR", "routereplace", altRoute));
        // Two shaft routes made by plant; the one whose version takes effect later is the one
        // expected.
        save("pdm_route", "number", "ROUTE-SHAFT-OLD", "material", shaftMft, "createorg", plant,
                "routeversion", save("pdm_routeversion", "effectdate", date("2021-01-01")));
        save("pdm_route", "number", "ROUTE-SHAFT-NEW", "material", shaftMft, "createorg", plant, "routereplace", altRoute,
                "routeversion", save("pdm_routeversion", "effectdate", date("2024-01-01")));
        bom(gear, "BOM-GEAR");
        // Gear plan: fixed lead time 6, with 1 processing day before and 1 after. Shaft plan: 2
        // days per batch of 10, and yield 0.9.
        save("mpdm_materialplan", "material", gear, "createorg", plant, "leadtimetype", "A", "fixedleadtime", 6,
                "preprocessingtime", 1, "postprocessingtime", 1);
        save("mpdm_materialplan", "material", shaft, "createorg", plant, "leadtimetype", "B", "changeleadtime", 2,
                "changebatch", 10, "yield", bd("0.9"));
    }

    @Test
    void fillsTheEmptyFieldsOfEveryRowWithAQuantity() {
        DynamicObject first = create("om_mftorder", "org", plant);
        DynamicObject gearRow = row(first, "treeentryentity", "material", gearMft, "baseunit", pcs, "baseqty", bd("120"),
                "planbegintime", date("2026-12-11"));
        DynamicObject shaftRow = row(first, "treeentryentity", "material", shaftMft, "baseunit", pcs, "baseqty", bd("25"),
                "planbegintime", date("2026-12-14"));
        DynamicObject second = create("om_mftorder", "org", plant);
        // A second order whose only row has quantity 0, expected to be left without any filled
        // fields.
        DynamicObject emptyRow = row(second, "treeentryentity", "material", gearMft, "baseunit", pcs, "baseqty", BigDecimal.ZERO);
        OmMftOrderDataHelper.batchSetDefValue(Arrays.asList(first, second));

        // The plant's order takes the plant's product type.
        assertEquals("TP-PLANT", first.getString("transactiontype.number"));
        // Gear, 120 pieces: version MV-GEAR because 120 lies in 100 to 200, with its BOM and
        // route; store and WH come from the gear info. Limits are 120 × 1.10 = 132.00 and 120 ×
        // 0.95 = 114.00 at the piece's two places. 120 / 10 = 12 boxes, yield 0.95 comes from the
        // BOM, and the route's replacement is set.
        assertFields(gearRow, "manuversion", "MV-GEAR", "bomid", "BOM-GEAR", "processroute", "ROUTE-GEAR", "inwardept", "STORE",
                "warehouse", "WH", "iscontrolqty", "true", "inwarmax", "132.00", "inwarmin", "114.00", "unit", "box", "qty", "12",
                "planqty", "12", "producedept", "PLANT", "inwarconsigner", "PLANT", "yieldrate", "0.95", "routereplace", "ROUTE-ALT");
        // Shaft has no version and no BOM. It takes the later route and the plan's yield of 0.9,
        // stays at 25 pieces, and still gets store as its receiving department.
        assertFields(shaftRow, "manuversion", null, "bomid", null, "processroute", "ROUTE-SHAFT-NEW", "inwardept", "STORE",
                "unit", "pcs", "qty", "25", "yieldrate", "0.9", "routereplace", "ROUTE-ALT");
        assertEquals(date("2026-12-21"), gearRow.getDate("planendtime"));
        assertEquals(date("2026-12-21"), shaftRow.getDate("planendtime"));
        assertNotNull(gearRow.getDate("planpreparetime"));
        // The zero-quantity row gains only an id beside the fields it was given.
        assertEquals(new HashSet<>(Arrays.asList("material", "baseunit", "baseqty", "id")), emptyRow.values().keySet());
        // Every row gets its own id.
        assertEquals(3, new HashSet<>(Arrays.asList(gearRow.getPkValue(), shaftRow.getPkValue(), emptyRow.getPkValue())).size());
    }

    @Test
    void takesThePresetDefaultTransactionTypeElseTheFirstOfTheProductionDomain() {
        // Plant and shop each get the product type they created. Store created none and gets no
        // entry.
        Map<Long, DynamicObject> types = OmMftOrderDataHelper.getTransactionMap(new HashSet<>(Arrays.asList(id(plant), id(shop), id(store))));
        assertEquals("TP-PLANT", types.get(id(plant)).getString("number"));
        assertEquals("TP-SHOP", types.get(id(shop)).getString("number"));
        assertNull(types.get(id(store)));
    }

    @Test
    void receiptLimitsRoundAtTheUnitsPrecisionByItsRoundingCode() {
        // Each case lists the code, the high limit and the low limit for 12.345 at 10 percent:
        // 12.345 × 1.1 = 13.5795 and 12.345 × 0.9 = 11.1105, both at 2 places. Code 1 therefore
        // rounds half up, code 2 rounds down and code 3 rounds up.
        String[][] expected = { { "1", "13.58", "11.11" }, { "2", "13.57", "11.11" }, { "3", "13.58", "11.12" } };
        for (String[] code : expected) {
            DynamicObject unit = create("bd_measureunits", "precision", 2, "precisionaccount", code[0]);
            assertEquals(code[1], OmMftOrderDataHelper.calHighQty(bd("12.345"), unit, BigDecimal.TEN).toPlainString(), code[0]);
            assertEquals(code[2], OmMftOrderDataHelper.calLowQty(bd("12.345"), unit, BigDecimal.TEN).toPlainString(), code[0]);
        }
        // Without a unit the low limit is zero with scale 0, because assertEquals compares a
        // BigDecimal with equals.
        assertEquals(BigDecimal.ZERO, OmMftOrderDataHelper.calLowQty(bd("12.345"), null, BigDecimal.TEN));
    }

    @Test
    void plannedEndAddsFixedOrQuantityLeadTimeAndProcessingDays() {
        // From the start day: fixed lead 6 plus 1 and 1 processing days ends 8 days later. At 2
        // days per batch of 10, a quantity of 25 takes 5 days, and 26 takes 5.2, raised to 6.
        // Without a batch size it takes 2 days, and with no plan the start comes back unchanged.
        Date friday = date("2026-12-11");
        DynamicObject fixed = create("mpdm_materialplan", "leadtimetype", "A", "fixedleadtime", 6, "preprocessingtime", 1,
                "postprocessingtime", 1);
        DynamicObject byBatch = create("mpdm_materialplan", "leadtimetype", "B", "changeleadtime", 2, "changebatch", 10);
        DynamicObject noBatch = create("mpdm_materialplan", "leadtimetype", "B", "changeleadtime", 2, "preprocessingtime", 1,
                "postprocessingtime", 1);
        assertEquals(date("2026-12-19"), OmMftOrderDataHelper.calPlanEndTime(friday, fixed, bd("25")));
        assertEquals(date("2026-12-16"), OmMftOrderDataHelper.calPlanEndTime(friday, byBatch, bd("25")));
        assertEquals(date("2026-12-17"), OmMftOrderDataHelper.calPlanEndTime(friday, byBatch, bd("26")));
        assertEquals(date("2026-12-13"), OmMftOrderDataHelper.calPlanEndTime(friday, noBatch, bd("25")));
        assertEquals(friday, OmMftOrderDataHelper.calPlanEndTime(friday, null, bd("25")));
    }

    @Test
    void receivingOrgsComeFromTheOrgItsSourceOrgOrItsCompany() {
        // Workshop has a company, but an org with a 04 relation into it sends it to yard rather
        // than depot. Plant uses its own relation to store. Shop, having neither, falls back to
        // its company's depot.
        DynamicObject workshop = save("bos_org", "number", "WORKSHOP", "fisaccounting", false, "company", company);
        DynamicObject source = save("bos_org", "number", "SOURCE");
        DynamicObject yard = save("bos_org", "number", "YARD");
        relation(source, "04", workshop, "10");
        relation(source, "10", yard, "05");
        assertEquals(Arrays.asList(id(store)), OmMftOrderDataHelper.getInwareOrgFilter(id(plant)));
        assertEquals(Arrays.asList(id(yard)), OmMftOrderDataHelper.getInwareOrgFilter(id(workshop)));
        assertEquals(Arrays.asList(id(depot)), OmMftOrderDataHelper.getInwareOrgFilter(id(shop)));
        // Plant with store answers plant itself. Once store has its own relation to depot, shop
        // with store resolves to DEPOT.
        assertEquals("PLANT", OmMftOrderDataHelper.getInWar(id(plant), id(store)).getString("number"));
        relation(store, "10", depot, "05");
        assertEquals("DEPOT", OmMftOrderDataHelper.getInWar(id(shop), id(store)).getString("number"));
    }

    @Test
    void bomAndRouteLookupsAnswerFromTheCallersMapOnceAKeyIsThereEvenForNull() {
        // One map serves as the cache for both the BOM and the route lookups.
        Map<String, DynamicObject> cache = new HashMap<>();
        DynamicObject type = OmMftOrderDataHelper.getTransaction(id(plant));
        Date day = date("2026-12-11");
        assertEquals("BOM-GEAR", OmMftOrderDataHelper.getBomDynamicObject(gear, id(plant), null, type, day, cache).getString("number"));
        assertNull(OmMftOrderDataHelper.getBomDynamicObject(shaft, id(plant), null, type, day, cache));
        assertEquals("ROUTE-SHAFT-NEW", OmMftOrderDataHelper.getProcessRoute(shaftMft, plant, cache).getString("number"));
        // After clearing the store and adding a shaft BOM, the next three answers can only come
        // from the map: the gear BOM, the cached null for shaft, and the shaft route.
        DataStore.clear();
        bom(shaft, "BOM-SHAFT");
        assertEquals("BOM-GEAR", OmMftOrderDataHelper.getBomDynamicObject(gear, id(plant), null, type, day, cache).getString("number"));
        assertNull(OmMftOrderDataHelper.getBomDynamicObject(shaft, id(plant), null, type, day, cache));
        assertEquals("ROUTE-SHAFT-NEW", OmMftOrderDataHelper.getProcessRoute(shaftMft, plant, cache).getString("number"));
        // With no map, the newly stored shaft BOM is found.
        assertEquals("BOM-SHAFT", OmMftOrderDataHelper.getBomDynamicObject(shaft, id(plant), null, type, day, null).getString("number"));
        // A null transaction type is refused with KDBizException even though the gear's answer is
        // in the map.
        assertThrows(KDBizException.class, () -> OmMftOrderDataHelper.getBomDynamicObject(gear, id(plant), null, null, day, cache));
    }

    @Test
    void theManufacturingVersionIsTheOneWhoseQuantityRangeHoldsTheRowsQuantity() {
        DynamicObject order = create("om_mftorder", "org", plant);
        // 50 falls in MV-SMALL's range of 1 to 99 and 150 in MV-GEAR's range of 100 to 200. 300
        // falls in neither, which leaves the version empty.
        List<String> quantities = Arrays.asList("50", "150", "300");
        for (String qty : quantities) {
            row(order, "treeentryentity", "material", gearMft, "baseunit", pcs, "baseqty", bd(qty));
        }
        OmMftOrderDataHelper.batchSetDefValue(Arrays.asList(order));
        List<DynamicObject> rows = order.getDynamicObjectCollection("treeentryentity");
        assertEquals("MV-SMALL", rows.get(0).getString("manuversion.number"));
        assertEquals("MV-GEAR", rows.get(1).getString("manuversion.number"));
        assertNull(rows.get(2).get("manuversion"));
    }

    @Test
    void theYieldRateIsTheRowsPositiveOneElseTheBomsElseThePlansElseOne() {
        DynamicObject nutMft = save("bd_materialmftinfo", "masterid", save("bd_material", "number", "NUT"), "mftunit", pcs);
        DynamicObject order = create("om_mftorder", "org", plant);
        // Gear with its own 0.8 keeps it, and gear with 0 takes its BOM's 0.95. Shaft has no BOM
        // and takes its plan's 0.9. Nut has neither and gets 1.
        Object[][] rows = { { gearMft, bd("0.8") }, { gearMft, BigDecimal.ZERO }, { shaftMft, null }, { nutMft, null } };
        for (Object[] row : rows) {
            row(order, "treeentryentity", "material", row[0], "baseunit", pcs, "baseqty", bd("150"), "yieldrate", row[1]);
        }
        OmMftOrderDataHelper.batchSetDefValue(Arrays.asList(order));
        String[] expected = { "0.8", "0.95", "0.9", "1" };
        for (int i = 0; i < expected.length; i++) {
            assertEquals(0, bd(expected[i]).compareTo(order.getDynamicObjectCollection("treeentryentity").get(i).getBigDecimal("yieldrate")), expected[i]);
        }
    }

    private void version(String number, String beginQty, String endQty, DynamicObject route) {
        // All versions belong to gearMft and are valid over a period covering every plan day used
        // here.
        save("pdm_manuversion", "number", number, "material", gearMft, "beginqty", bd(beginQty), "endqty", bd(endQty),
                "begindate", date("2020-01-01"), "enddate", date("2099-12-31"), "processroute", route);
    }

    private void bom(DynamicObject material, String number) {
        // Created by plant with bomType, the BOM type listed in the plant's transaction type, and
        // with yield 0.95.
        save("pdm_mftbom", "number", number, "material", material, "createorg", plant, "enable", "1", "type", bomType,
                "effectdate", date("2020-01-01"), "invaliddate", date("2099-12-31"), "yieldrate", bd("0.95"));
    }

    private static void relation(DynamicObject from, String fromViewType, DynamicObject to, String toViewType) {
        save("bos_org_relation", "fromorg", from, "fromviewtype", fromViewType, "toorg", to, "toviewtype", toViewType);
    }

    /** The row's fields, a reference by its number, in name and value pairs. */
    private static void assertFields(DynamicObject row, String... nameValues) {
        for (int i = 0; i < nameValues.length; i += 2) {
            Object value = row.get(nameValues[i]);
            // References compare by number and decimals by toPlainString, so scale matters: 132.00
            // does not match 132.
            String shown = value instanceof DynamicObject ? ((DynamicObject) value).getString("number")
                    : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value == null ? null : value.toString();
            assertEquals(nameValues[i + 1], shown, nameValues[i]);
        }
    }

    private static Long id(DynamicObject object) {
        return (Long) object.getPkValue();
    }
}
