/*
 * Runs six jobs of the OM business layer one after another, each against records it builds itself
 * in DataStore, and prints what the helpers return. main sets a request user and then calls the
 * jobs in a fixed order. Each job creates its own bills and base data, calls one or more helpers
 * (BotpHelper, OmOrderSplitHelper, PurOrderClose, OmMftOrderDataHelper, OmUseMaccBizServiceHelper,
 * OMStockDataCheck) and mostly reads the results back by id. The store is never cleared here, so
 * records from earlier jobs are still present while later jobs run. show, date and names are
 * shared formatting and lookup helpers.
 */
import static kd.bos.servicehelper.DataStore.create;
import static kd.bos.servicehelper.DataStore.row;
import static kd.bos.servicehelper.DataStore.save;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.datamodel.BillModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bd.mpdm.common.mftorder.enums.QtyTypeEnum;
import kd.bd.mpdm.common.mftorder.utils.CalendarUtils;
import kd.mmc.om.business.helper.BotpHelper;
import kd.mmc.om.business.helper.OmOrderSplitHelper;
import kd.mmc.om.business.old.PurOrderClose;
import kd.mmc.om.business.order.OmMftOrderDataHelper;
import kd.mmc.om.business.otherapp.OmUseMaccBizServiceHelper;
import kd.mmc.om.business.pojo.ReturnResultInfo;
import kd.mmc.om.business.stock.OMStockDataCheck;

/**
 * Runs each job of the OM business layer once on the stand-in host, with data it sets up there, and
 * prints what comes back.
 */
public class OmExample {

    /**
     * The jobs share no variables; each builds what it needs, though all of them write to the same
     * DataStore.
     */
    public static void main(String[] args) {
        // The user id is set before any job runs, so every call in main runs under the same
        // request user.
        RequestContext.get().setUserId("1001");
        pushTargetBills();
        splitOrderForm();
        closePurchaseOrders();
        workOrderDefaults();
        startCostAccountBooks();
        stockDataCheck();
    }

    /**
     * Pushes three rows from two source bills through botpGenerateTargetBill and prints the saved
     * targets. It then reruns the push for three failure cases: an empty row map, a target whose
     * only rule is disabled, and a target whose mandatory field no source row fills.
     */
    static void pushTargetBills() {
        System.out.println("== push selected source rows into a target bill and save it");
        DynamicObject first = create("om_srcbill", "billno", "SRC-1");
        row(first, "billentry", "material", "MAT-A", "qty", new BigDecimal("5"));
        row(first, "billentry", "material", "MAT-B", "qty", new BigDecimal("7"));
        DynamicObject second = create("om_srcbill", "billno", "SRC-2");
        row(second, "billentry", "material", "MAT-C", "qty", new BigDecimal("3"));
        DataStore.put(first);
        DataStore.put(second);
        // The arguments are name, enabled and default. Both rules are enabled, and BotpHelperTest
        // expects the default rule-default to be stamped in convertrule, even though rule-plain
        // was added first.
        ConvertMetaServiceHelper.addRule("om_srcbill", "om_tgtbill", new ConvertRuleElement("rule-plain", true, false));
        ConvertMetaServiceHelper.addRule("om_srcbill", "om_tgtbill", new ConvertRuleElement("rule-default", true, true));
        // Keyed by entry id, with the owning bill id as the value. LinkedHashMap keeps the rows in
        // source order, so SRC-1's two rows come before SRC-2's one.
        Map<Long, Long> rows = new LinkedHashMap<>();
        for (DynamicObject bill : Arrays.asList(first, second)) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                rows.put((Long) entry.getPkValue(), (Long) bill.getPkValue());
            }
        }
        // The last argument, an extra-parameter map, is null here; BotpHelperTest passes a
        // one-entry map instead.
        ReturnResultInfo saved = BotpHelper.botpGenerateTargetBill(rows, "om_srcbill", "billentry", "om_tgtbill",
                "billentry", "save", null);
        System.out.println("three rows of two bills: success=" + saved.isSuccess() + ", saved ids " + saved.getSuccessList());
        // Each saved id is looked up again, so the printed bill number, rule and material × qty
        // lines are what was stored rather than what the result object holds.
        for (Object id : saved.getSuccessList()) {
            DynamicObject target = DataStore.get("om_tgtbill", id);
            StringJoiner copied = new StringJoiner(", ");
            for (DynamicObject entry : target.getDynamicObjectCollection("billentry")) {
                copied.add(entry.getString("material") + " x " + entry.getString("qty"));
            }
            System.out.println("  stored " + target.getString("billno") + " by " + target.getString("convertrule")
                    + ": " + copied);
        }
        // Both source ids are passed, so the printed map shows the targets recorded against either
        // bill.
        System.out.println("  tracked from the source bills: "
                + BFTrackerServiceHelper.findTargetBills("om_srcbill", new Long[] { (Long) first.getPkValue(),
                        (Long) second.getPkValue() }));
        // With no rows at all, BotpHelperTest expects a failed result with an empty message rather
        // than an exception.
        ReturnResultInfo empty = BotpHelper.botpGenerateTargetBill(new HashMap<>(), "om_srcbill", "billentry",
                "om_tgtbill", "billentry", "save", null);
        System.out.println("empty map: success=" + empty.isSuccess() + ", message \"" + empty.getMessage() + "\"");
        // rule-off is the only rule to om_closedbill and it is disabled, so no rule can be picked
        // for this target.
        ConvertMetaServiceHelper.addRule("om_srcbill", "om_closedbill", new ConvertRuleElement("rule-off", false, true));
        ReturnResultInfo noRule = BotpHelper.botpGenerateTargetBill(rows, "om_srcbill", "billentry", "om_closedbill",
                "billentry", "save", null);
        System.out.println("no enabled rule: success=" + noRule.isSuccess() + ", message \"" + noRule.getMessage() + "\"");
        ConvertMetaServiceHelper.addRule("om_srcbill", "om_strictbill", new ConvertRuleElement("rule-strict", true, true));
        // Marking supplier mandatory makes the save step fail rather than the conversion, because
        // no source row carries a supplier. BotpHelperTest expects the message to start with "Save
        // of".
        EntityMetadataCache.getDataEntityType("om_strictbill").addMustInputField("supplier");
        ReturnResultInfo refused = BotpHelper.botpGenerateTargetBill(rows, "om_srcbill", "billentry", "om_strictbill",
                "billentry", "save", null);
        // The refusal message contains a line break, which is printed as a literal \n to keep the
        // output on one line.
        System.out.println("mandatory supplier left empty: success=" + refused.isSuccess() + ", message \""
                + refused.getMessage().replace("\n", "\\n") + "\"");
    }

    static void splitOrderForm() {
        System.out.println("== form parameters of the order-split form");
        // splitOrderShowForm takes no arguments, so only the form's own settings are printed: id,
        // caption and show type.
        FormShowParameter form = OmOrderSplitHelper.splitOrderShowForm();
        System.out.println("form " + form.getFormId() + ", caption " + form.getCaption() + ", shown as "
                + form.getOpenStyle().getShowType());
    }

    /**
     * Builds two outsourcing purchase orders: PO-1 with rows of 100 and 50, and PO-2 with one row
     * of 20, each row with its own component list. PurOrderClose is asked to close all three rows
     * in one call. The job then prints the stored close state of the bills and rows, and each
     * component's use and WIP quantities.
     */
    static void closePurchaseOrders() {
        System.out.println("== close purchase-order rows and bills");
        DynamicObject pcs = save("bd_measureunits", "number", "pcs", "precision", 2, "precisionaccount", "1");
        // deduction true is the flag MftOldGenStocksUtils.aculOMUseQty checks; with false, that
        // method hands back each component's stored useqty unchanged.
        DynamicObject transType = save("mpdm_transactout", "number", "OM-OUT", "controlscope", "A", "deduction", true);
        // Both orders start with closestatus A and every row with rowclosestatus A, so the
        // printout shows what the close changed.
        DynamicObject order = create("pm_om_purorderbill", "billno", "PO-1", "transactiontype", transType, "closestatus", "A");
        DynamicObject row1 = orderRow(order, pcs, "100");
        DynamicObject row2 = orderRow(order, pcs, "50");
        DynamicObject blocked = create("pm_om_purorderbill", "billno", "PO-2", "transactiontype", transType, "closestatus", "A");
        DynamicObject row3 = orderRow(blocked, pcs, "20");
        DataStore.put(order);
        DataStore.put(blocked);
        DynamicObject list1 = componentList(row1, transType, "100");
        // A REGULAR component: aculOMUseQty returns its full demand of 100 once the row has any
        // received quantity. With 102 issued, aculWIPQty gives 102 − 100 = 2 in process if the
        // unset quantities read as zero.
        component(list1, QtyTypeEnum.REGULAR.getValue(), "100", "0", "102");
        // A non-REGULAR component is scaled by the received quantity. With invbaseqty 100 and list
        // baseqty 100, aculOMUseQty gives 100 × (210 − 10) / 100 + 10 = 210, the same as the 210
        // issued.
        component(list1, "B", "210", "10", "210");
        DataStore.put(list1);
        DynamicObject list2 = componentList(row2, transType, "50");
        // Row 2's single REGULAR component is issued exactly its demand of 50.
        component(list2, QtyTypeEnum.REGULAR.getValue(), "50", "0", "50");
        DataStore.put(list2);
        DynamicObject list3 = componentList(row3, transType, "20");
        component(list3, QtyTypeEnum.REGULAR.getValue(), "20", "0", "20");
        DataStore.put(list3);
        // IN-1 is an inbound bill in status B whose entry points at PO-2's row through
        // mainbillentryid; PO-1's rows have no such bill.
        DynamicObject inbill = create("im_mdc_ominbill", "billno", "IN-1", "billstatus", "B");
        row(inbill, "billentry", "mainbillentryid", row3.getPkValue());
        DataStore.put(inbill);
        List<Map<String, Long>> requested = new ArrayList<>();
        // Each request names an order id and one of its entry ids, so PO-1 appears twice and PO-2
        // once.
        for (DynamicObject[] pair : new DynamicObject[][] { { order, row1 }, { order, row2 }, { blocked, row3 } }) {
            Map<String, Long> map = new HashMap<>();
            map.put("orderid", (Long) pair[0].getPkValue());
            map.put("orderentryid", (Long) pair[1].getPkValue());
            requested.add(map);
        }
        new PurOrderClose(requested).doClose();
        // Bills are read back from DataStore by id, so the output shows the stored state after the
        // close.
        for (DynamicObject bill : Arrays.asList(order, blocked)) {
            DynamicObject stored = DataStore.get("pm_om_purorderbill", bill.getPkValue());
            System.out.println(stored.getString("billno") + ": closestatus " + stored.getString("closestatus")
                    + ", closer " + stored.getString("closer") + ", close date set " + (stored.getDate("closedate") != null));
            for (DynamicObject entry : stored.getDynamicObjectCollection("billentry")) {
                System.out.println("  row qty " + entry.getString("qty") + ": picked " + entry.getString("pickingpairs")
                        + ", pick status " + entry.getString("pickstatus") + ", row close status "
                        + entry.getString("rowclosestatus"));
            }
        }
        for (DynamicObject list : Arrays.asList(list1, list2, list3)) {
            StringJoiner rows = new StringJoiner("; ");
            // Component lists are reloaded by id as well. toPlainString keeps a stripped value
            // such as 2.1E+2 printing as 210.
            for (DynamicObject entry : DataStore.get("om_componentlist", list.getPkValue()).getDynamicObjectCollection("stockentry")) {
                rows.add("used " + entry.getBigDecimal("useqty").toPlainString() + ", in process "
                        + entry.getBigDecimal("wipqty").toPlainString());
            }
            System.out.println("  component list of row qty " + list.getString("baseqty") + ": " + rows);
        }
    }

    /**
     * Sets qty, invbaseqty and receivebaseqtydown to the same quantity; invbaseqty is the field
     * aculOMUseQty loads for the row. Returns the new entry, so component lists and inbound bills
     * can point at it.
     */
    static DynamicObject orderRow(DynamicObject order, DynamicObject unit, String qty) {
        return row(order, "billentry", "unit", unit, "qty", new BigDecimal(qty), "invbaseqty", new BigDecimal(qty),
                "receivebaseqtydown", new BigDecimal(qty), "rowclosestatus", "A");
    }

    /**
     * baseqty is the row quantity. aculOMUseQty divides by it for non-REGULAR components, so a
     * zero here would throw ArithmeticException.
     */
    static DynamicObject componentList(DynamicObject orderRow, DynamicObject transType, String baseQty) {
        return create("om_componentlist", "orderentryid", orderRow, "transactiontypeid", transType, "baseqty",
                new BigDecimal(baseQty));
    }

    /**
     * Every component gets standqty 1, issue mode A and backflush A, and is a key part that may
     * not go negative. Only the quantity type and the demand, fixed-scrap and issued quantities
     * vary.
     */
    static void component(DynamicObject list, String qtyType, String demand, String fixScrap, String issued) {
        row(list, "stockentry", "qtytype", qtyType, "demandqty", new BigDecimal(demand), "fixscrap", new BigDecimal(fixScrap),
                "standqty", BigDecimal.ONE, "actissueqty", new BigDecimal(issued), "issuemode", "A", "isbackflush", "A",
                "iskeypart", true, "iscannegative", false);
    }

    /**
     * Builds orgs, transaction types, units, materials with manufacturing info, routes, a BOM and
     * planning data, then fills defaults for two work orders with batchSetDefValue and prints
     * every entry field. It follows with single lookups: the transaction type per org, receipt
     * limits, planned end dates, receiving orgs, the consigner, and a cached BOM and route.
     */
    static void workOrderDefaults() {
        System.out.println("== fill work-order defaults");
        // CO and PLANT are accounting orgs. SHOP is not, but names CO as its company, and STORE
        // and DEPOT are non-accounting orgs.
        DynamicObject company = save("bos_org", "number", "CO", "name", "Company", "fisaccounting", true);
        DynamicObject plant = save("bos_org", "number", "PLANT", "name", "Plant", "fisaccounting", true);
        DynamicObject shop = save("bos_org", "number", "SHOP", "name", "Workshop", "fisaccounting", false, "company", company);
        DynamicObject store = save("bos_org", "number", "STORE", "name", "Store", "fisaccounting", false);
        DynamicObject depot = save("bos_org", "number", "DEPOT", "name", "Depot", "fisaccounting", false);
        // Each relation runs from an accounting org in view "10" to another org in view "05":
        // PLANT to STORE and CO to DEPOT. SHOP has no relation of its own.
        save("bos_org_relation", "fromorg", plant, "fromviewtype", "10", "toorg", store, "toviewtype", "05");
        save("bos_org_relation", "fromorg", company, "fromviewtype", "10", "toorg", depot, "toviewtype", "05");
        DynamicObject bomType = save("mpdm_bomtype", "number", "PROD");
        // This type is stored with a preset id through put rather than save, and it is the type
        // that PLANT's TP-PLANT points to.
        DynamicObject preset = create("mpdm_transacttype", "id", Long.valueOf("1213802446967548928"), "number", "PRESET", "domain", "5");
        DataStore.put(preset);
        DynamicObject production = save("mpdm_transacttype", "number", "PRODUCTION", "domain", "5");
        // TP-PLANT is marked isfault true and lists the PROD BOM type, which BOM-GEAR also
        // carries. SHOP's TP-SHOP is not marked and uses PRODUCTION.
        DynamicObject plantType = create("mpdm_transactproduct", "number", "TP-PLANT", "createorg", plant, "status", "C",
                "enable", "1", "isfault", true, "transactiontype", preset);
        row(plantType, "bomtypes", "fbasedataid", bomType);
        DataStore.put(plantType);
        save("mpdm_transactproduct", "number", "TP-SHOP", "createorg", shop, "status", "C", "enable", "1",
                "isfault", false, "transactiontype", production);
        DynamicObject pcs = save("bd_measureunits", "number", "pcs", "precision", 2, "precisionaccount", "1");
        DynamicObject box = save("bd_measureunits", "number", "box", "precision", 0, "precisionaccount", "1");
        // One box converts to 10 pcs; box has precision 0 and pcs has precision 2.
        save("bd_measureunitconv", "unit", box, "baseunit", pcs, "rate", new BigDecimal("10"));
        DynamicObject warehouse = save("bd_warehouse", "number", "WH-1", "isopenlocation", false);
        DynamicObject gear = save("bd_material", "number", "GEAR");
        DynamicObject shaft = save("bd_material", "number", "SHAFT");
        // GEAR has a receiving org, a warehouse, storage limits of 10 and 5, and box as its
        // manufacturing unit. SHAFT has none of these and uses pcs.
        DynamicObject gearMft = save("bd_materialmftinfo", "number", "GEAR", "masterid", gear, "inwarorg", store,
                "inwarehouse", warehouse, "isstoragelimit", true, "rcvinhighlimit", new BigDecimal("10"),
                "rcvinlowlimit", new BigDecimal("5"), "mftunit", box, "departmentorgid", plant);
        DynamicObject shaftMft = save("bd_materialmftinfo", "number", "SHAFT", "masterid", shaft, "isstoragelimit", false,
                "mftunit", pcs, "departmentorgid", plant);
        DynamicObject altRoute = save("pdm_route", "number", "ROUTE-ALT");
        DynamicObject gearRoute = save("pdm_route", "number", "ROUTE-GEAR", "routereplace", altRoute);
        // MV-GEAR covers quantities 100 to 200 and dates 2020 to 2099. WO-1's GEAR row of 120
        // starting 2026-12-11 lies inside both ranges.
        save("pdm_manuversion", "number", "MV-GEAR", "material", gearMft, "beginqty", new BigDecimal("100"),
                "endqty", new BigDecimal("200"), "begindate", date("2020-01-01"), "enddate", date("2099-12-31"),
                "processroute", gearRoute);
        // SHAFT has two routes, with versions effective 2021 and 2024; only the newer one names
        // ROUTE-ALT as its replacement.
        save("pdm_route", "number", "ROUTE-SHAFT-OLD", "material", shaftMft, "createorg", plant,
                "routeversion", save("pdm_routeversion", "effectdate", date("2021-01-01")));
        save("pdm_route", "number", "ROUTE-SHAFT-NEW", "material", shaftMft, "createorg", plant, "routereplace", altRoute,
                "routeversion", save("pdm_routeversion", "effectdate", date("2024-01-01")));
        // BOM-GEAR is enabled, of type PROD, valid from 2020 to 2099, with yield 0.95.
        save("pdm_mftbom", "number", "BOM-GEAR", "material", gear, "createorg", plant, "enable", "1", "type", bomType,
                "effectdate", date("2020-01-01"), "invaliddate", date("2099-12-31"), "yieldrate", new BigDecimal("0.95"));
        // GEAR plans with lead-time type A: fixed 6, plus 1 before and 1 after. SHAFT uses type B:
        // a change lead time of 2 per batch of 10, with yield 0.9.
        DynamicObject gearPlan = save("mpdm_materialplan", "material", gear, "createorg", plant, "leadtimetype", "A",
                "fixedleadtime", 6, "preprocessingtime", 1, "postprocessingtime", 1);
        DynamicObject shaftPlan = save("mpdm_materialplan", "material", shaft, "createorg", plant, "leadtimetype", "B",
                "changeleadtime", 2, "changebatch", 10, "yield", new BigDecimal("0.9"));
        // WO-1 has a GEAR row of 120 starting Friday 2026-12-11 and a SHAFT row of 25 starting
        // Monday 2026-12-14.
        DynamicObject first = create("om_mftorder", "billno", "WO-1", "org", plant);
        row(first, "treeentryentity", "material", gearMft, "baseunit", pcs, "baseqty", new BigDecimal("120"),
                "planbegintime", date("2026-12-11"));
        row(first, "treeentryentity", "material", shaftMft, "baseunit", pcs, "baseqty", new BigDecimal("25"),
                "planbegintime", date("2026-12-14"));
        DynamicObject second = create("om_mftorder", "billno", "WO-2", "org", plant);
        // WO-2's only row has zero quantity and no start date.
        row(second, "treeentryentity", "material", gearMft, "baseunit", pcs, "baseqty", BigDecimal.ZERO);
        for (DynamicObject order : OmMftOrderDataHelper.batchSetDefValue(Arrays.asList(first, second))) {
            System.out.println(order.getString("billno") + ": transaction type " + show(order.get("transactiontype")));
            for (DynamicObject entry : order.getDynamicObjectCollection("treeentryentity")) {
                StringJoiner fields = new StringJoiner(", ");
                // Every field of the entry is printed through show, so anything batchSetDefValue
                // filled in appears by number, date or plain decimal.
                for (Map.Entry<String, Object> field : entry.values().entrySet()) {
                    fields.add(field.getKey() + "=" + show(field.getValue()));
                }
                System.out.println("  " + fields);
            }
        }
        System.out.println("== default production transaction type per org");
        // PLANT and SHOP are asked for in one call; the returned map is keyed by org id.
        Map<Long, DynamicObject> types = OmMftOrderDataHelper.getTransactionMap(
                new HashSet<>(Arrays.asList((Long) plant.getPkValue(), (Long) shop.getPkValue())));
        System.out.println("PLANT: " + show(types.get(plant.getPkValue())) + ", SHOP: " + show(types.get(shop.getPkValue())));
        System.out.println("== receipt quantity limits of 12.345 at 10%");
        // 12.345 has one decimal more than the unit precision of 2, so each rounding code has a
        // digit to act on. Each unit is only created, never saved, and carries just precision and
        // precisionaccount.
        for (String code : Arrays.asList("1", "2", "3")) {
            DynamicObject unit = create("bd_measureunits", "precision", 2, "precisionaccount", code);
            BigDecimal qty = new BigDecimal("12.345");
            System.out.println("rounding " + code + " (mode " + OmMftOrderDataHelper.getPrecisionDeal(code) + "): high "
                    + OmMftOrderDataHelper.calHighQty(qty, unit, BigDecimal.TEN) + ", low "
                    + OmMftOrderDataHelper.calLowQty(qty, unit, BigDecimal.TEN));
        }
        System.out.println("== planned end date from Friday 2026-12-11");
        // Both plans start on the same Friday with quantity 25. Each computed end date is also
        // passed to getRecentleWorkDate on PLANT, and both dates are printed.
        for (DynamicObject plan : Arrays.asList(gearPlan, shaftPlan)) {
            Date end = OmMftOrderDataHelper.calPlanEndTime(date("2026-12-11"), plan, new BigDecimal("25"));
            System.out.println("lead time " + plan.getString("leadtimetype") + ", quantity 25: " + show(end)
                    + ", on a working day " + show(CalendarUtils.getRecentleWorkDate(plant, end)));
        }
        System.out.println("== receiving orgs and receiving consigner");
        // PLANT is an accounting org and SHOP is not, so the two calls show how receiving orgs are
        // found for each kind.
        System.out.println("accounting PLANT: " + names(OmMftOrderDataHelper.getInwareOrgFilter((Long) plant.getPkValue()))
                + ", non-accounting SHOP through its company: "
                + names(OmMftOrderDataHelper.getInwareOrgFilter((Long) shop.getPkValue())));
        System.out.println("consigner of SHOP receiving into STORE: "
                + show(OmMftOrderDataHelper.getInWar((Long) shop.getPkValue(), (Long) store.getPkValue())));
        System.out.println("== cached BOM and process-route lookup");
        // One cache map is shared by the BOM lookup and the route lookup; its size after both
        // calls shows how many entries they added.
        Map<String, DynamicObject> cache = new HashMap<>();
        // The third argument is null. The BOM is sought for GEAR at PLANT, with PLANT's
        // transaction type, on 2026-12-11.
        DynamicObject bom = OmMftOrderDataHelper.getBomDynamicObject(gear, (Long) plant.getPkValue(), null,
                OmMftOrderDataHelper.getTransaction((Long) plant.getPkValue()), date("2026-12-11"), cache);
        DynamicObject route = OmMftOrderDataHelper.getProcessRoute(shaftMft, plant, cache);
        System.out.println("BOM " + show(bom) + ", route " + show(route) + ", cached keys " + cache.size());
    }

    /**
     * Saves three cost-account books, queries all org ids from 1 to 1200 with "10", then sends a
     * null list to show the error it raises.
     */
    static void startCostAccountBooks() {
        System.out.println("== start cost-account books of 1200 orgs, in batches of 500");
        // The three ids fall in different slices of getSubList(500, ids): 7 in 1–500, 612 in
        // 501–1000 and 1111 in 1001–1200. The last slice holds only 200 ids.
        for (long org : new long[] { 1111L, 612L, 7L }) {
            save("cad_startcostaccount", "org", org, "costaccount", "BOOK-" + org, "startperiod", "2026-01");
        }
        List<Long> orgIds = new ArrayList<>();
        for (long org = 1; org <= 1200; org++) {
            orgIds.add(org);
        }
        for (Map<String, Object> book : OmUseMaccBizServiceHelper.cadQueryStartCostAccountInfo(orgIds, "10")) {
            System.out.println("org " + book.get("org") + ": " + book.get("costaccount") + " from " + book.get("startperiod"));
        }
        // A null list is expected to raise KDBizException; any other exception type would end main
        // before stockDataCheck runs.
        try {
            OmUseMaccBizServiceHelper.cadQueryStartCostAccountInfo(null, "10");
        } catch (KDBizException e) {
            System.out.println("null list: " + e.getErrorCode().getCode() + ", " + e.getMessage());
        }
    }

    /**
     * Builds one stock-preparation bill with four rows that differ in material, backflush,
     * warehouse, supply org and demand date. It runs OMStockDataCheck on the bill and prints the
     * errors, the messages to confirm, and row 2's demand date afterwards.
     */
    static void stockDataCheck() {
        System.out.println("== stock-preparation data check");
        DynamicObject org = save("bos_org", "number", "PLANT-2", "fisaccounting", true);
        DynamicObject warehouse = save("bd_warehouse", "number", "WH-2", "isopenlocation", false);
        DynamicObject product = save("bd_material", "number", "PUMP");
        DynamicObject valve = save("bd_material", "number", "VALVE");
        DynamicObject plan = save("mpdm_replaceplan", "number", "RP-1");
        DynamicObject transType = save("mpdm_transactout", "number", "OUT-1", "feedtype", "A", "isconsiderloss", false);
        // The order entry's plan runs from 2026-12-07 to 2026-12-19. Rows 1, 3 and 4 need their
        // parts inside that window, while row 2 needs them on 2026-12-23, after it ends.
        DynamicObject orderEntry = create("om_mftorder", "planbegintime", date("2026-12-07"), "planendtime", date("2026-12-19"));
        DynamicObject stock = create("om_mftstock", "billno", "STOCK-1", "org", org, "transactiontypeid", transType,
                "productid", product, "orderentryid", orderEntry, "seqfield", 1);
        stockRow(stock, valve, "A", warehouse, org, date("2026-12-09"));
        // Row 2 has no material.
        stockRow(stock, null, "A", warehouse, org, date("2026-12-23"));
        // Row 3 becomes the main replacement: VALVE with backflush B and no warehouse or supply
        // org.
        DynamicObject main = stockRow(stock, valve, "B", null, null, date("2026-12-10"));
        // Row 4 uses PUMP, the bill's own product, as a component.
        DynamicObject child = stockRow(stock, product, "A", warehouse, org, date("2026-12-10"));
        // Both replacement rows share plan RP-1 and priority 1; pid is "0" on the main row and "1"
        // on the other. Their use ratios of 60 and 30 add up to 90.
        for (Object[] replace : new Object[][] { { main, "0", true, "60" }, { child, "1", false, "30" } }) {
            DynamicObject entry = (DynamicObject) replace[0];
            entry.set("replaceplan", plan);
            entry.set("pid", replace[1]);
            entry.set("ismainreplace", replace[2]);
            entry.set("priority", 1);
            entry.set("useratio", new BigDecimal((String) replace[3]));
        }
        // Both BillModels wrap the same stock object, and that object is what the lines below read
        // back.
        OMStockDataCheck check = new OMStockDataCheck(4, new BillModel(stock, "stockentry"));
        check.invoke(new BillModel(stock, "stockentry"));
        System.out.println("errors: " + check.getErr());
        System.out.println("to confirm: " + check.getConfirmstr());
        // get(1) is row 2, whose demand date was 2026-12-23 before the check.
        System.out.println("row 2 demand date written back " + show(stock.getDynamicObjectCollection("stockentry").get(1)
                .getDate("demanddate")) + ", header demand date " + show(stock.get("demanddatefield")));
    }

    /**
     * The supplier is the bill's own org, with supply mode bos_org. A null material, warehouse or
     * supply org is passed through as null.
     */
    static DynamicObject stockRow(DynamicObject stock, DynamicObject material, String backflush, DynamicObject warehouse,
            DynamicObject supplyOrg, Date demandDate) {
        return row(stock, "stockentry", "materialid", material, "isbackflush", backflush, "issuemode", "A",
                "warehouseid", warehouse, "backflushtime", "A", "overissuecontrl", "A", "isstockallot", false,
                "supplymode", "bos_org", "supplierid", stock.get("org"), "supplyorgid", supplyOrg,
                "demanddate", demandDate);
    }

    /**
     * Maps each id to the number of its stored org, keeping the list's order.
     */
    static String names(List<Long> orgIds) {
        List<String> names = new ArrayList<>();
        for (Long id : orgIds) {
            names.add(DataStore.get("bos_org", id).getString("number"));
        }
        return names.toString();
    }

    /**
     * DynamicObjects print by number, or by id when they have no number. Dates add the weekday,
     * BigDecimals print without an exponent, and null prints as "null".
     */
    static String show(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            return object.get("number") != null ? object.getString("number") : object.getString("id");
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd EEE").format((Date) value);
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
    }

    /**
     * Parses in the default time zone with SimpleDateFormat's lenient default, so 2026-12-32 would
     * roll over to 2027-01-01. Text that does not parse throws IllegalArgumentException carrying
     * that text.
     */
    static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }
}
