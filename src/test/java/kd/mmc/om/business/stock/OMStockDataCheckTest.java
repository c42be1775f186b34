/*
 * Runs OMStockDataCheck over bills built in memory. Each bill has the PUMP product, a transaction
 * type and a work order row giving the planned period, and each of its rows starts valid before
 * named fields are changed. check wraps the rows in a BillModel, and the tests compare the error
 * text, the confirmation text and the dates written back. Cases cover missing fields, components
 * equal to the product, replacement ratios, demand dates, locations, stock transfer and wastage
 * formulas.
 */
package kd.mmc.om.business.stock;

import static kd.bos.servicehelper.DataStore.create;
import static kd.bos.servicehelper.DataStore.row;
import static kd.bos.servicehelper.DataStore.save;
import static kd.mmc.om.business.Fixtures.bd;
import static kd.mmc.om.business.Fixtures.date;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.BillModel;
import kd.bos.servicehelper.DataStore;

class OMStockDataCheckTest {
    /**
     * The message expected when a row's component code equals the product code; the row number is
     * filled in.
     */
    private static final String EQUALS_PRODUCT = "第[%s]行分录的组件编码与产品编码相同。";
    private DynamicObject org;
    private DynamicObject warehouse;
    private DynamicObject product;
    private DynamicObject valve;
    /**
     * Feed type A is one of the types under which a component equal to the product is reported.
     */
    private DynamicObject outType;

    @BeforeEach
    void setUp() {
        DataStore.clear();
        org = save("bos_org", "number", "PLANT");
        warehouse = save("bd_warehouse", "isopenlocation", false);
        product = save("bd_material", "number", "PUMP");
        valve = save("bd_material", "number", "VALVE");
        outType = save("mpdm_transactout", "feedtype", "A");
    }

    @Test
    void reportsEachRowsFaultsAndTheRowsToConfirm() {
        DynamicObject plan = save("mpdm_replaceplan");
        DynamicObject stock = bill("om_mftstock", outType);
        // Row 1 is valid. Row 2 lacks a component and is due after the planned end. Row 3 always
        // backflushes with no warehouse or supply org and heads a replacement plan at 60. Row 4 is
        // the product itself at 30 under that plan.
        right(stock);
        right(stock, "materialid", null, "demanddate", date("2026-12-23"));
        right(stock, "isbackflush", "B", "warehouseid", null, "supplyorgid", null, "replaceplan", plan, "pid", "0",
                "ismainreplace", true, "useratio", bd("60"));
        right(stock, "materialid", product, "replaceplan", plan, "pid", "1", "priority", 1, "useratio", bd("30"));
        OMStockDataCheck check = check(stock);
        // Errors are grouped by check, not by row: first the product match on row 4, then the
        // ratio sum 60 + 30 = 90 on main row 3, then the missing fields of rows 2 and 3.
        assertEquals(String.format(EQUALS_PRODUCT, 4) + "第3行分录对应的替代关系使用比例之和不等于100%。请填写第[2]行分录组件编码。"
                + "第[3]行分录倒冲为“始终倒冲”，请填写供货仓库。请填写第[3]行分录的供货组织。", check.getErr().toString());
        assertEquals("第2行分录需求日期不在工作日内，是否继续？", check.getConfirmstr().toString());
        // Row 2's date is also moved back to the planned end.
        assertEquals(date("2026-12-19"), entry(stock, 1).getDate("demanddate"));
    }

    @Test
    void replacementRatiosOfAPlanMustAddUpTo100OnItsMainRow() {
        DynamicObject full = save("mpdm_replaceplan");
        DynamicObject short90 = save("mpdm_replaceplan");
        DynamicObject stock = bill("om_mftstock", outType);
        // The first plan's ratios, 60 + 30 + 10, reach 100.
        right(stock, "replaceplan", full, "pid", "0", "ismainreplace", true, "useratio", bd("60"));
        right(stock, "replaceplan", full, "pid", "1", "priority", 1, "useratio", bd("30"));
        right(stock, "replaceplan", full, "pid", "1", "priority", 2, "useratio", bd("10"));
        right(stock, "replaceplan", short90, "pid", "0", "ismainreplace", true, "useratio", bd("60"));
        right(stock, "replaceplan", short90, "pid", "1", "priority", 1, "useratio", bd("30"));
        // The second plan's last two rows share priority 1. The error expected on its main row 4
        // shows that its 10 does not bring it to 100.
        right(stock, "replaceplan", short90, "pid", "1", "priority", 1, "useratio", bd("10"));
        assertEquals("第4行分录对应的替代关系使用比例之和不等于100%。", err(stock));
    }

    @Test
    void componentsEqualToTheProductAreFoundByBillKindAndTheTransactionTypeSwitchesTheCheck() {
        DynamicObject change = bill("om_stockchange", outType);
        // A stock change is checked through productno and change type; only the type A row holding
        // the product is expected to be reported.
        right(change, "entrychangetype", "A", "productno", valve);
        right(change, "entrychangetype", "B", "productno", valve);
        right(change, "entrychangetype", "A", "productno", product);
        assertEquals(String.format(EQUALS_PRODUCT, 1), err(change));

        DynamicObject list = bill("om_componentlist", outType);
        // The product and the first row refer to two different manufacturing-info records of the
        // same material, and they still match.
        list.set("productid", save("bd_materialmftinfo", "masterid", product));
        right(list, "materialid", save("bd_materialmftinfo", "masterid", product));
        right(list, "materialid", save("bd_materialmftinfo", "masterid", valve));
        assertEquals(String.format(EQUALS_PRODUCT, 1), err(list));

        // Each pair gives a transaction type and whether the product match is reported. Feed type
        // A and stock materials A report it; feed type E, stock materials B and a rework type do
        // not.
        Object[][] types = { { outType, true }, { save("mpdm_transactout", "feedtype", "E"), false },
                { save("mpdm_transactproduct", "stockmaterials", "A"), true },
                { save("mpdm_transactproduct", "stockmaterials", "B"), false },
                { save("mpdm_transactout", "feedtype", "A", "isrework", true), false } };
        for (Object[] type : types) {
            DynamicObject stock = bill("om_mftstock", (DynamicObject) type[0]);
            right(stock);
            right(stock, "materialid", product);
            assertEquals((Boolean) type[1] ? String.format(EQUALS_PRODUCT, 2) : "", err(stock), type[0].toString());
        }
    }

    @Test
    void demandDatesFallInThePlannedPeriodAndAWorkingDayRefreshesTheHeader() {
        DynamicObject stock = bill("om_mftstock", outType);
        right(stock, "demanddate", null);
        right(stock, "demanddate", date("2026-12-23"));
        OMStockDataCheck check = check(stock);
        // A missing date takes the planned start, a late date takes the planned end, and the
        // header date becomes the planned start.
        assertEquals(date("2026-12-07"), entry(stock, 0).getDate("demanddate"));
        assertEquals(date("2026-12-19"), entry(stock, 1).getDate("demanddate"));
        assertEquals(date("2026-12-07"), stock.getDate("demanddatefield"));
        assertEquals("第2行分录需求日期不在工作日内，是否继续？", check.getConfirmstr().toString());
    }

    @Test
    void rowsNeedALocationInAWarehouseWithLocationsATransferOutOrgAndAWastageFormulaWhereTheyApply() {
        DynamicObject located = save("bd_warehouse", "isopenlocation", true);
        DynamicObject stock = bill("om_mftstock", outType);
        // A type B backflush row in a warehouse with locations needs a location. Row 2 gives one,
        // and row 3 uses backflush A, so only row 1 fails.
        right(stock, "isbackflush", "B", "warehouseid", located);
        right(stock, "isbackflush", "B", "warehouseid", located, "location", save("bd_location"));
        right(stock, "isbackflush", "A", "warehouseid", located);
        assertEquals("第[1]行分录倒冲为“始终倒冲”，且供货仓库启用了仓位管理，供货仓位为必填项。", err(stock));

        // A stock transfer row needs an out org on work order stock bills but not on stock change
        // bills.
        for (String entity : new String[] { "om_mftstock", "om_stockchange" }) {
            DynamicObject allot = bill(entity, outType);
            right(allot, "isstockallot", true);
            right(allot, "isstockallot", true, "outorgunitid", org);
            assertEquals("om_mftstock".equals(entity) ? "第[1]行分录物料启用备料调拨,请填写调出组织。" : "", err(allot), entity);
        }

        // A wastage formula is required only when the transaction type considers loss.
        for (boolean considerLoss : new boolean[] { true, false }) {
            DynamicObject loss = bill("om_mftstock", save("mpdm_transactout", "isconsiderloss", considerLoss));
            right(loss, "wastagerateformula", null);
            right(loss);
            assertEquals(considerLoss ? "请填写第[1]行分录损耗计算公式。" : "", err(loss));
        }
    }

    /** A bill of the entity and transaction type, for the product and a work order row planned from Monday 7 to Saturday 19 December. */
    private DynamicObject bill(String entity, DynamicObject transactionType) {
        // The order row only supplies the planned period that demand dates are held to.
        DynamicObject orderEntry = create("om_mftorder", "planbegintime", date("2026-12-07"), "planendtime", date("2026-12-19"));
        return create(entity, "org", org, "transactiontypeid", transactionType, "productid", product, "orderentryid",
                orderEntry, "seqfield", 1);
    }

    /** Adds a row right in every field, but for the name and value pairs given. */
    private DynamicObject right(DynamicObject bill, Object... changes) {
        // Defaults cover every required field: a VALVE component, backflush A, a warehouse without
        // locations, the org as supplier and supply org, a date inside the period, and wastage
        // formula A.
        DynamicObject entry = row(bill, "stockentry", "materialid", valve, "isbackflush", "A", "issuemode", "A",
                "warehouseid", warehouse, "backflushtime", "A", "overissuecontrl", "A", "isstockallot", false,
                "supplymode", "bos_org", "supplierid", org, "supplyorgid", org, "demanddate", date("2026-12-09"),
                "wastagerateformula", "A");
        // Changes come in name and value pairs; an odd count would index past the end.
        for (int i = 0; i < changes.length; i += 2) {
            entry.set((String) changes[i], changes[i + 1]);
        }
        return entry;
    }

    private static OMStockDataCheck check(DynamicObject bill) {
        BillModel model = new BillModel(bill, "stockentry");
        // The checker receives the row count and the model at construction, and the model again at
        // invoke.
        return new OMStockDataCheck(bill.getDynamicObjectCollection("stockentry").size(), model).invoke(model);
    }

    private static String err(DynamicObject bill) {
        // An empty string means the bill has no errors.
        return check(bill).getErr().toString();
    }

    private static DynamicObject entry(DynamicObject bill, int row) {
        return bill.getDynamicObjectCollection("stockentry").get(row);
    }
}
