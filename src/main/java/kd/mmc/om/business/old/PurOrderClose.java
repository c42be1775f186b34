/*
 * Recomputes the picked quantity and pick status of outsourcing purchase order entries from their
 * component lists, closes the requested entries that nothing still blocks, and closes an order
 * once all its entries are closed. The constructor loads the orders named in mapList and the
 * component lists of all their entries into shared fields. doClose then walks every entry, checks
 * work-in-process stock and unaudited downstream bills, recalculates use and WIP quantities on the
 * component lists of the entries it closes, and finally saves the changed component lists and all
 * loaded orders. The constructor must run before doClose, because doClose reads only the prepared
 * fields.
 */
package kd.mmc.om.business.old;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.enums.QtyTypeEnum;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.om.common.old.MftOldGenStocksUtils;

import org.apache.commons.collections4.CollectionUtils;

public class PurOrderClose {
    private static final String OM_PURORDER = "pm_om_purorderbill";
    private static final String OM_COMPONENTLIST = "om_componentlist";
    private static final String MPDM_TRANSACTOUT = "mpdm_transactout";
    /**
     * Each map carries an "orderid" and an "orderentryid"; the entry ids decide which entries may
     * be closed, and the order ids decide which orders are loaded.
     */
    private List<Map<String, Long>> mapList;
    private DynamicObject[] orders;
    /**
     * Maps an order entry id to its component list; if several lists point at one entry, the one
     * loaded last replaces the earlier ones.
     */
    private Map<Long, DynamicObject> orderEntryId_stockObjMap = new HashMap<>(16);
    /**
     * Only these requested entries can be closed; other entries of the loaded orders only get
     * their picking quantity and pick status refreshed.
     */
    private Set<Long> orderEntryIds;
    private List<DynamicObject> saveStocks = new ArrayList<>(16);
    /**
     * Holds every loaded order after doClose, whether or not it was closed, so each one is saved.
     */
    private List<DynamicObject> saveOrders = new ArrayList<>(16);
    
    public PurOrderClose(List<Map<String, Long>> mapList) {
        this.mapList = mapList;
        initOrders();
        initStockMap();
    }
    
    private void initOrders() {
        Set<Long> orderIds = new HashSet<>(16);
        this.orderEntryIds = new HashSet<>(16);
        // Sets remove duplicates, so several requested entries of one order load that order once.
        for (Map<String, Long> map : this.mapList) {
            Long orderEntryId = map.get("orderentryid");
            this.orderEntryIds.add(orderEntryId);
            Long orderId = map.get("orderid");
            orderIds.add(orderId);
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(OM_PURORDER);
        this.orders = BusinessDataServiceHelper.load(orderIds.toArray(), type);
    }
    
    private void initStockMap() {
        // Entry ids come from all entries of the loaded orders, not only the requested ones, so
        // each entry can have its pick status recalculated.
        Set<Long> orderEntryIds = new HashSet<>(16);
        for (DynamicObject order : this.orders) {
            DynamicObjectCollection billEntry = order.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : billEntry) {
                orderEntryIds.add(entry.getLong("id"));
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("orderentryid");
        sb.append(",transactiontypeid");
        sb.append(",transactiontypeid.deduction");
        sb.append(",baseqty");
        sb.append(",stockentry");
        sb.append(",stockentry.actissueqty");
        sb.append(",stockentry.oprno");
        sb.append(",stockentry.useqty");
        sb.append(",stockentry.feedingqty");
        sb.append(",stockentry.processseq");
        sb.append(",stockentry.rejectedqty");
        sb.append(",stockentry.scrapqty");
        sb.append(",stockentry.demandqty");
        sb.append(",stockentry.standqty");
        sb.append(",stockentry.fixscrap");
        sb.append(",stockentry.qtytype");
        sb.append(",stockentry.isbackflush");
        sb.append(",stockentry.iskeypart");
        sb.append(",stockentry.issuemode");
        sb.append(",stockentry.iscannegative");
        sb.append(",stockentry.wipqty");
        // Component lists are loaded with just the selected fields and sorted by orderentryid.
        QFilter[] qFilters = {new QFilter("orderentryid", "in", orderEntryIds)};
        DynamicObject[] stocks = BusinessDataServiceHelper.load(OM_COMPONENTLIST, sb.toString(), qFilters, "orderentryid");
        // The key is the id of the referenced order entry, which matches entry.getLong("id") in
        // doClose.
        for (DynamicObject stock : stocks)
            this.orderEntryId_stockObjMap.put(stock.getLong("orderentryid.id"), stock);
    }
    
    public void doClose() {
        // Entries that have no component list are left unchanged and never closed.
        for (DynamicObject order : this.orders) {
            DynamicObjectCollection billEntry = order.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : billEntry) {
                long orderEntryId = entry.getLong("id");
                DynamicObject stock = orderEntryId_stockObjMap.get(orderEntryId);
                if (stock != null) {
                    Map<String, Object> map = calMaterialQty(stock, order, entry);
                    // Only qty and reqstatus from calMaterialQty are written; its status value is
                    // not used here.
                    entry.set("pickingpairs", map.get("qty"));
                    entry.set("pickstatus", map.get("reqstatus"));
                    // Only requested entries are checked for closing. Any blocking condition
                    // keeps this entry open and goes on to the next entry of the order.
                    if (this.orderEntryIds.contains(orderEntryId)) {
                        String pickstatus = entry.getString("pickstatus");
                        // Given the statuses calMaterialQty can return, this passes only for C
                        // (picked quantity equals the entry quantity) or D (picked quantity
                        // exceeds it).
                        if (!"A".equals(pickstatus) && !"B".equals(pickstatus)) {
                            boolean existsStock = findUnProStock(orderEntryId,
                                    getControlScope(order));
                            if (existsStock)
                                continue;
                            boolean existsManuinbill = findUnAuditBillByEntityId(orderEntryId, "im_mdc_ominbill");
                            if (existsManuinbill)
                                continue;
                            boolean existsProorder = findUnAuditBillByEntityId(orderEntryId, "im_mdc_omproorder");
                            if (existsProorder)
                                continue;
                            boolean existsReturnorder = findUnAuditBillByEntityId(orderEntryId, "im_mdc_omreturnorder");
                            if (existsReturnorder)
                                continue;
                            boolean existsFeedorder = findUnAuditBillByEntityId(orderEntryId, "im_mdc_omfeedorder");
                            if (existsFeedorder)
                                continue;
                            // The entry stays open while invbaseqty is below receivebaseqtydown,
                            // e.g. 8 against 10.
                            if (entry.getBigDecimal("invbaseqty").compareTo(entry.getBigDecimal("receivebaseqtydown")) < 0)
                                continue;
                            // The row is closed in memory and its component quantities are
                            // recalculated; both are persisted only by the saves after the loop.
                            entry.set("rowclosestatus", "B");
                            reCulStockWipqty(orderEntryId);
                            continue;
                        }
                        continue;
                    }
                }
            }
            // Runs for every order, and the order is queued for saving even when it stays open.
            closeOrderBill(order);
            this.saveOrders.add(order);
        }
        // Component lists are saved before the orders.
        if (!this.saveStocks.isEmpty())
            SaveServiceHelper.save(this.saveStocks.toArray(new DynamicObject[] {}));
        if (!this.saveOrders.isEmpty()) {
            SaveServiceHelper.save(this.saveOrders.toArray(new DynamicObject[] {}));
            // After saving, cached data for the order entry type is removed; the type is taken
            // from the first entry of the first saved order.
            IDataEntityType dataEntityType = this.saveOrders.get(0).getDynamicObjectCollection("billentry").get(0)
                    .getDataEntityType();
            DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
            cacheManager.removeByDt();
        }
    }
    
    private void closeOrderBill(DynamicObject order) {
        DynamicObjectCollection orderEntry = order.getDynamicObjectCollection("billentry");
        for (int i = 0; i < orderEntry.size(); i++) {
            // Any entry not in close status "B" leaves the order open; an order with no entries
            // passes the loop and is closed.
            if (!"B".equals(orderEntry.get(i).getString("rowclosestatus"))) {
                return;
            }
        }
        order.set("closestatus", "B");
        order.set("closedate", new Date());
        RequestContext requestContext = RequestContext.get();
        // The closer is the current request user, whose id string is parsed as a long.
        long userID = Long.parseLong(requestContext.getUserId());
        order.set("closer", userID);
    }
    
    /**
     * Recomputes useqty and then wipqty on each component row of the given entry and queues the
     * whole component list for saving; an entry without a component list or rows is skipped.
     */
    private void reCulStockWipqty(long orderEntryid) {
        DynamicObject stockDym = this.orderEntryId_stockObjMap.get(orderEntryid);
        if (stockDym != null) {
            DynamicObjectCollection stockEntryDym = stockDym.getDynamicObjectCollection("stockentry");
            if (stockEntryDym != null) {
                for (int i = 0; i < stockEntryDym.size(); i++) {
                    DynamicObject stockEntry = stockEntryDym.get(i);
                    // useqty is written before aculWIPQty is called on the same row.
                    BigDecimal useQty = MftOldGenStocksUtils.aculOMUseQty(stockEntry,
                            stockDym.getDynamicObject("orderentryid").getPkValue(),
                            stockDym.getDynamicObject("transactiontypeid"));
                    stockEntry.set("useqty", useQty);
                    BigDecimal wipQty = MftOldGenStocksUtils.aculWIPQty(stockEntry);
                    stockEntry.set("wipqty", wipQty);
                }
                this.saveStocks.add(stockDym);
            }
        }
    }
    
    /**
     * Reports whether the entry's component list still has work-in-process stock that blocks
     * closing; an entry with no component list or rows never blocks.
     */
    private boolean findUnProStock(Long orderEntryid, String controlscope) {
        DynamicObject stockDym = this.orderEntryId_stockObjMap.get(orderEntryid);
        if (stockDym == null)
            return false;
        DynamicObjectCollection stockEntrys = stockDym.getDynamicObjectCollection("stockentry");
        if (stockEntrys == null)
            return false;
        // Scope A or C blocks on any row that allows negative stock and has wipqty above zero;
        // scope B also needs the row to be a key part; any other or null scope never blocks.
        // Example: scope B, iscannegative true, iskeypart false, wipqty 5 does not block.
        if (!"C".equals(controlscope) && !"A".equals(controlscope)) {
            if ("B".equals(controlscope)) {
                for (DynamicObject stockEntry : stockEntrys) {
                    if (stockEntry.getBoolean("iscannegative")
                            && stockEntry.getBoolean("iskeypart")
                            && stockEntry.getBigDecimal("wipqty")
                            .compareTo(BigDecimal.ZERO) > 0)
                        return true;
                }
            }
        } else
            for (DynamicObject stockEntry : stockEntrys) {
                if (stockEntry.getBoolean("iscannegative")
                        && stockEntry.getBigDecimal("wipqty")
                        .compareTo(BigDecimal.ZERO) > 0)
                    return true;
            }
        return false;
    }
    
    /**
     * Reports whether any bill of the given entity, not in bill status "C", links to the order
     * entry; the inbound bill links through mainbillentryid, the others through manuentryid.
     */
    private static boolean findUnAuditBillByEntityId(Object pkValue, String entityid) {
        QFilter filter = new QFilter("billentry.manuentryid", "=", pkValue);
        if ("im_mdc_ominbill".equals(entityid)) {
            filter = new QFilter("billentry.mainbillentryid", "=", pkValue);
        }
        filter.and(new QFilter("billstatus", "!=", "C"));
        return QueryServiceHelper.exists(entityid, new QFilter[] { filter });
    }
    
    /**
     * Returns the picked quantity under "qty", plus "reqstatus" and "status", which are always
     * equal.
     */
    private Map<String, Object> calMaterialQty(DynamicObject stockInfo, DynamicObject orderInfo, DynamicObject orderEntryInfo) {
        Map<String, Object> resultMap = new HashMap<>();
        BigDecimal pickQty = BigDecimal.ZERO;
        String status = "A";
        String reqstatus = "A";
        boolean pickflag = false;
        String controlScope = getControlScope(orderInfo);
        DynamicObjectCollection stockEntryColl = stockInfo.getDynamicObjectCollection("stockentry");
        DynamicObject unit = orderEntryInfo.getDynamicObject("unit");
        BigDecimal qty = orderEntryInfo.getBigDecimal("qty");
        // Each value below is replaced by BigDecimal.ZERO when it compares equal to zero, so
        // values such as 0.00 become a plain zero.
        for (int i = 0; i < stockEntryColl.size(); i++) {
            DynamicObject stockEntry = stockEntryColl.get(i);
            BigDecimal actissueqty = (stockEntry
                    .getBigDecimal("actissueqty").compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO : stockEntry.getBigDecimal("actissueqty");
            BigDecimal feedingqty = (stockEntry
                    .getBigDecimal("feedingqty").compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO : stockEntry.getBigDecimal("feedingqty");
            BigDecimal rejectedqty = (stockEntry
                    .getBigDecimal("rejectedqty").compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO : stockEntry.getBigDecimal("rejectedqty");
            BigDecimal scrapqty = (stockEntry
                    .getBigDecimal("scrapqty").compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO : stockEntry.getBigDecimal("scrapqty");
            BigDecimal demandqty = (stockEntry
                    .getBigDecimal("demandqty").compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO : stockEntry.getBigDecimal("demandqty");
            BigDecimal standqty = (stockEntry
                    .getBigDecimal("standqty").compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO : stockEntry.getBigDecimal("standqty");
            BigDecimal fixscrap = (stockEntry
                    .getBigDecimal("fixscrap").compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO : stockEntry.getBigDecimal("fixscrap");
            String qtytype = stockEntry.getString("qtytype");
            String isbackflush = stockEntry.getString("isbackflush");
            boolean iskeypart = stockEntry.getBoolean("iskeypart");
            String issuemode = stockEntry.getString("issuemode");
            // A row counts only if its issue mode is not C, it is not a B backflush row under
            // scope A, it is a key part when the scope is B, and its demand and standard
            // quantities are non-zero.
            if (!"C".equals(issuemode))
                if (!"A".equals(controlScope) || !"B".equals(isbackflush))
                    if (iskeypart || !"B".equals(controlScope))
                        if (demandqty.compareTo(BigDecimal.ZERO) != 0)
                            if (standqty.compareTo(BigDecimal.ZERO) != 0)
                                if (QtyTypeEnum.REGULAR.getValue().equals(qtytype)) {
                                    // Net issued quantity is actual issue plus feeding minus
                                    // rejected minus scrap; a regular row gives the full entry
                                    // quantity only when this reaches demandqty, otherwise zero.
                                    BigDecimal helpqty = actissueqty.add(feedingqty).subtract(rejectedqty).subtract(scrapqty);
                                    BigDecimal newpickqty = BigDecimal.ZERO;
                                    if (helpqty.compareTo(demandqty) >= 0)
                                        newpickqty = qty;
                                    // pickQty keeps the smallest value over counted rows: the
                                    // first counted value is taken, and later ones only if
                                    // smaller. Example: rows giving 4, 3 and 6 end at 3; with no
                                    // counted rows it stays 0.
                                    if (newpickqty.compareTo(pickQty) < 0) {
                                        pickQty = newpickqty;
                                        pickflag = true;
                                    } else if (!pickflag && pickQty.compareTo(BigDecimal.ZERO) == 0) {
                                        pickQty = newpickqty;
                                        pickflag = true;
                                    }
                                } else {
                                    // Rounding follows the entry unit's precision and precision
                                    // mode, loaded from cache for each such row.
                                    DynamicObject measureunit = BusinessDataServiceHelper
                                            .loadSingleFromCache(unit.getPkValue(), "bd_measureunits");
                                    int precision = measureunit.getInt("precision");
                                    String precisionaccount = measureunit.getString("precisionaccount");
                                    int deal = BigDecimal.ROUND_HALF_UP;
                                    // Unit precision mode "2" maps to rounding down, "3" to
                                    // rounding up, and anything else to half up.
                                    switch (precisionaccount) {
                                        case "2":
                                            deal = BigDecimal.ROUND_DOWN;
                                            break;
                                        case "3":
                                            deal = BigDecimal.ROUND_UP;
                                            break;
                                        default:
                                            deal = BigDecimal.ROUND_HALF_UP;
                                            break;
                                    }
                                    BigDecimal helpqty = actissueqty.add(feedingqty).subtract(rejectedqty).subtract(scrapqty);
                                    // Picked quantity is proportional: net issued times entry
                                    // quantity divided by demand minus fixed scrap. Example: net
                                    // issued 10, qty 5, demand 20, fixscrap 0 gives 2.5, rounded
                                    // at precision 0 to 3 half up, 2 down, or 3 up.
                                    BigDecimal newpickqty = helpqty.multiply(qty).divide(demandqty.subtract(fixscrap),
                                            precision, deal);
                                    if (newpickqty.compareTo(pickQty) < 0) {
                                        pickQty = newpickqty;
                                        pickflag = true;
                                    } else if (!pickflag && pickQty.compareTo(BigDecimal.ZERO) == 0) {
                                        pickQty = newpickqty;
                                        pickflag = true;
                                    }
                                }
        }
        resultMap.put("qty", pickQty);
        boolean isExistsMaterialReq = false;
        // Finds bills generated from this component list; a linked im_mdc_omproorder in bill
        // status "C" counts as an existing material request.
        Map<String, HashSet<Long>> mftproorderMap = BFTrackerServiceHelper.findTargetBills(OM_COMPONENTLIST,
                new Long[] { (Long) stockInfo.getPkValue() });
        if (CollectionUtils.isNotEmpty(mftproorderMap.get("im_mdc_omproorder"))) {
            QFilter qFilter = new QFilter("id", "in", mftproorderMap.get("im_mdc_omproorder"));
            QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
            isExistsMaterialReq = QueryServiceHelper.exists("im_mdc_omproorder", new QFilter[] { qFilter, billStatusFilter });
        }
        // Status table: zero picked and no request gives A; zero picked with a request gives B;
        // picked between zero and the entry quantity gives B; equal gives C; above gives D; a
        // negative picked quantity keeps the initial A.
        if (!isExistsMaterialReq && pickQty.compareTo(BigDecimal.ZERO) == 0) {
            reqstatus = "A";
            status = "B";
        } else if (isExistsMaterialReq && pickQty.compareTo(BigDecimal.ZERO) == 0) {
            reqstatus = "B";
            status = "B";
        } else if (pickQty.compareTo(BigDecimal.ZERO) > 0 && pickQty.compareTo(qty) < 0) {
            reqstatus = "B";
            status = "B";
        } else if (pickQty.compareTo(qty) == 0) {
            reqstatus = "C";
            status = "C";
        } else if (pickQty.compareTo(qty) > 0) {
            reqstatus = "D";
            status = "D";
        }
        resultMap.put("reqstatus", reqstatus);
        resultMap.put("status", status);
        return resultMap;
    }
    
    /**
     * Loads the order's transaction type from cache and returns its control scope, or null when
     * that record is not found, which makes findUnProStock never block and matches no scope test
     * in calMaterialQty.
     */
    private String getControlScope(DynamicObject orderInfo) {
        String id = orderInfo.getString("transactiontype");
        DynamicObject info = BusinessDataServiceHelper.loadSingleFromCache(id, MPDM_TRANSACTOUT);
        if (info == null)
            return null;
        return info.getString("controlscope");
    }
}
