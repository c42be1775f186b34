/*
 * Validates the stock-preparation entry rows of a form model and builds two messages. err lists
 * blocking problems, and confirmstr lists rows whose demand date is not a working day. invoke
 * scans rows 0 to rowcount-1 through the model it is given. It loads every referenced warehouse in
 * one query, collects 1-based row numbers for each rule, and writes an adjusted demand date back
 * into each row. The replacement-ratio and component-equals-product checks read the "stockentry"
 * collection through the model passed to the constructor. getErr and getConfirmstr return null
 * until invoke has run.
 */
package kd.mmc.om.business.stock;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.mftorder.utils.CalendarUtils;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.om.common.utils.OMDyObjUtil;

/**
 * 备料数据校验对象
 */
public class OMStockDataCheck {

    /**
     * Number of entry rows that invoke scans. It is set once in the constructor.
     */
    private int rowcount;
    /**
     * Model read by getReplaceList and getEqualsMainList. invoke reads and writes rows through its
     * own argument instead.
     */
    private IDataModel model;
    /**
     * Rebuilt on each invoke call.
     */
    private StringBuilder err;
    private StringBuilder confirmstr;

    public OMStockDataCheck(int rowcount, IDataModel model) {
        this.rowcount = rowcount;
        this.model = model;
    }

    public StringBuilder getErr() {
        return err;
    }

    public StringBuilder getConfirmstr() {
        return confirmstr;
    }

    /**
     * Each rule gets its own list of row numbers, stored as index + 1, so index 0 is reported as
     * row 1. The messages are appended to err in a fixed order after all rows are scanned.
     */
    public OMStockDataCheck invoke(IDataModel model) {
        List<Integer> materialList = new ArrayList<Integer>();
        List<Integer> warehouseList = new ArrayList<Integer>();
        List<Integer> locationList = new ArrayList<Integer>();
        List<Integer> backflushtimeList = new ArrayList<Integer>();
        List<Integer> overissuecontrlList = new ArrayList<Integer>();
        List<Integer> demanddateList = new ArrayList<Integer>();
        List<Integer> outorgunit = new ArrayList<Integer>();
        List<Integer> wastagerateList = new ArrayList<Integer>();
        List<Integer> supplierList = new ArrayList<Integer>();
        List<Integer> supplyorgList = new ArrayList<Integer>();
        List<Integer> isbackflushList = new ArrayList<Integer>();
        List<Integer> issuemodeList = new ArrayList<Integer>();
        List<Integer> replaceList = new ArrayList<Integer>();
        List<Integer> equalsMainList = new ArrayList<Integer>();
        String stockName = model.getDataEntityType().getName();
        // The replacement-ratio check is skipped for every stock-change entity type.
        if(!EntityNameUtils.getAllStockChangeName().contains(stockName)){
            replaceList = this.getReplaceList();
        }
        DynamicObject transactionType = (DynamicObject) model.getValue("transactiontypeid");
        String bizBomType = "";
        boolean checkMain = false;
        // The component-equals-product check is off when no transaction type is set. For
        // mpdm_transactout it runs unless feedtype is "E", and for mpdm_transactproduct unless
        // stockmaterials is "B". It is always off for a rework transaction type.
        if(transactionType != null){
            if("mpdm_transactout".equals(transactionType.getDataEntityType().getName())){
                bizBomType = transactionType.getString("feedtype");
                checkMain = !"E".equals(bizBomType);
            }else if("mpdm_transactproduct".equals(transactionType.getDataEntityType().getName())){
                bizBomType = transactionType.getString("stockmaterials");
                checkMain = !"B".equals(bizBomType);
            }
            if(TransactionTypeQueryHelper.isReworkTransType(transactionType)){
                checkMain = false;
            }
        }
        if(checkMain){
            equalsMainList = this.getEqualsMainList(model.getDataEntityType().getName());
        }
        //查询仓库信息--减少sql查询
        List<Object> wareHouseList = new ArrayList<>(16);
        // Warehouse ids from all rows are gathered first, so that a single load covers every row
        // instead of one query per row.
        for (int index = 0; index < rowcount; index++) {
            Object warehouse = model.getValue("warehouseid", index);
            Long wareHouseId =  OMDyObjUtil.getDyObjId(warehouse);
            if (OMDyObjUtil.isNotEmptyId(wareHouseId)){
                wareHouseList.add(wareHouseId);
            }
        }
        Map<Object, DynamicObject> wareHouseAndDynMap = new HashMap<>(16);
        QFilter wareHouseFilter = new QFilter("id","in",wareHouseList);
        DynamicObject[] warehouses = BusinessDataServiceHelper.load("bd_warehouse", "id,isopenlocation", new QFilter[]{wareHouseFilter});
        // The map is keyed by Long id. The lookup below converts each row's warehouse value the
        // same way, so a row with an empty warehouse gets null.
        for (DynamicObject warehouse : warehouses) {
            wareHouseAndDynMap.put(warehouse.getLong("id"),warehouse);
        }

        for (int index = 0; index < rowcount; index++) {
            // 1、分录的组件编码为空
            DynamicObject materialMft = (DynamicObject) model.getValue("materialid", index);
            if (materialMft == null) {
                materialList.add(index + 1);
            }
            String isbackflush = (String) model.getValue("isbackflush", index);// 倒冲
            // isbackflush must be A, B or C. Any other value, including null, flags the row.
            if (!"A".equals(isbackflush) && !"B".equals(isbackflush) && !"C".equals(isbackflush)) {
                isbackflushList.add(index + 1);
            }
            String issuemode = (String) model.getValue("issuemode", index);

            Object warehouseObj = model.getValue("warehouseid", index);// 供货仓库
            DynamicObject warehouse = wareHouseAndDynMap.get(OMDyObjUtil.getDyObjId(warehouseObj));
            // Issue mode C exempts a row from this check and from most of the required-field
            // checks below. Value "B" of isbackflush is what the messages call "always backflush".
            if (warehouse == null && "B".equals(isbackflush) && ("A".equals(issuemode) || "B".equals(issuemode))) {
                warehouseList.add(index + 1);
            }
            // 倒冲时机
            if ("B".equals(isbackflush) && ("A".equals(issuemode) || "B".equals(issuemode))) {
                String backflushtime = (String) model.getValue("backflushtime", index);
                // When backflushing always applies, the backflush time must be A or B.
                if (!"A".equals(backflushtime) && !"B".equals(backflushtime)) {
                    backflushtimeList.add(index + 1);
                }
            }
            // 超发控制
            String overissuecontrl = (String) model.getValue("overissuecontrl", index);
            // Over-issue control is required only for issue modes A and B.
            if (!"A".equals(overissuecontrl) && !"B".equals(overissuecontrl) && ("A".equals(issuemode) || "B".equals(issuemode))) {
                overissuecontrlList.add(index + 1);
            }
            // 2、若仓库启用了仓位管理，则仓位是必录的
            if (warehouse != null && ("A".equals(issuemode) || "B".equals(issuemode))) {
                Boolean isopenlocation = warehouse.getBoolean("isopenlocation");
                // A location is required only when the loaded warehouse has isopenlocation set,
                // backflushing always applies and the issue mode is A or B.
                if ("B".equals(isbackflush) && isopenlocation) {
                    if (model.getValue("location", index) == null) {
                        locationList.add(index + 1);
                    }
                }
            }
            // 3、如果备料分录开启备料调拨， 则调出组织是必录的
            Boolean isstockallot = (Boolean) model.getValue("isstockallot", index);
            // The outgoing organization is required only on om_mftstock entities with stock allot
            // enabled.
            if (isstockallot && StringUtils.equals("om_mftstock", stockName)) {
                Object outorg = model.getValue("outorgunitid", index);
                if (outorg == null && ("A".equals(issuemode) || "B".equals(issuemode))) {
                    outorgunit.add(index + 1);
                }
            }
            // The header transaction type is read again for every row to decide whether a wastage
            // formula of A or B is required.
            DynamicObject tran = (DynamicObject) model.getValue("transactiontypeid");
            boolean considerLoss = tran.getBoolean("isconsiderloss");
            // 如果事务类型启用考虑生产损耗， 则损耗计算公式必录
            if (considerLoss) {
                String wastagerate = (String) model.getValue("wastagerateformula", index);
                if (!"A".equals(wastagerate) && !"B".equals(wastagerate)) {
                    wastagerateList.add(index + 1);
                }
            }
            // 4、当供货方式=业务单元时，货主为必录的；供货组织为必录的
            String supplyfield = (String) model.getValue("supplymode", index);
            DynamicObject supply = (DynamicObject) model.getValue("supplierid", index);
            // An owner is required only when the supply mode is "bos_org". The supply
            // organization, by contrast, is required for every row with issue mode A or B.
            if ("bos_org".equals(supplyfield) && supply == null && ("A".equals(issuemode) || "B".equals(issuemode))) {
                supplierList.add(index + 1);
            }
            DynamicObject supplyorg = (DynamicObject) model.getValue("supplyorgid", index);
            if (supplyorg == null && ("A".equals(issuemode) || "B".equals(issuemode))) {
                supplyorgList.add(index + 1);
            }
            // Issue mode must be A, B or C, and this check runs for every row.
            if (!"A".equals(issuemode) && !"B".equals(issuemode) && !"C".equals(issuemode)) {
                issuemodeList.add(index + 1);
            }
            // 5、需求日期为空时取计划开始时间，晚于计划完工时间时取计划完工时间；不在工作日内的行需确认
            Date demanddate = (Date) model.getValue("demanddate", index);
            // This header value is replaced in the only branch that reads orderdym.
            DynamicObject orderdym = (DynamicObject) model.getValue("orderentryid");

            // Component-list entities skip demand-date handling entirely. Stock-change entities
            // take the order entry from each row, and other entities take it from the header.
            if (!StringUtils.equals(model.getDataEntityType().getName(), "om_componentlist")&&
                    !StringUtils.equals(model.getDataEntityType().getName(), "om_xxcomponentlist")){
                if (EntityNameUtils.getAllStockChangeName().contains(model.getDataEntityType().getName())){
                    orderdym = (DynamicObject) model.getValue("entryorderentryid",index);
                }else {
                    orderdym = (DynamicObject) model.getValue("orderentryid");
                }
                if (orderdym != null) {
                    Date planendtime = orderdym.getDate("planendtime");
                    Date planbeginime = orderdym.getDate("planbegintime");
                    // An empty demand date takes the plan start time, and a date after the plan
                    // end time is clamped to it. For example, if the plan runs from the 1st to the
                    // 10th and the demand date is the 12th, the 10th is used.
                    if (demanddate == null) {
                        demanddate = planbeginime;
                    }
                    if (demanddate.after(planendtime)) {
                        demanddate = planendtime;
                    }
                    // 不在工作日内的行记录下来待确认

                    DynamicObject org = (DynamicObject) model.getValue("org");
                    Date workDate = CalendarUtils.getRecentleWorkDate(org, demanddate);
                    // Either way the clamped date is written back, not the nearby working day. A
                    // non-working date only adds the row to the confirmation list. A working date
                    // instead refreshes the header demand-date field.
                    if (!demanddate.equals(workDate)) {
                        model.setValue("demanddate", demanddate, index);
                        demanddateList.add(index + 1);
                    }else{
                        model.setValue("demanddate", demanddate, index);
                        this.updateDemandDateView(model);
                    }
                }
            }

        }
        // Each list becomes one message, and each list prints as its toString, such as "[1, 3]".
        err = new StringBuilder();
        //分录的组件编码与产品编码相同
        if (!equalsMainList.isEmpty()) {
            err.append(String.format(ResManager.loadKDString("第%1$s行分录的组件编码与产品编码相同。",
                    "OMStockDataCheck_15", "mmc-om-business", new Object[0]), equalsMainList));
        }
        if (!replaceList.isEmpty()) {
            for (int i = 0; i < replaceList.size(); i++) {
                // 文本中的百分号需转义后再格式化
                err.append(String.format(ResManager.loadKDString("第%1$s行分录对应的替代关系使用比例之和不等于100%。",
                        "OMStockDataCheck_16", "mmc-om-business", new Object[0]).replaceAll("%(?!1\\$s)", "%%"), replaceList.get(i)));
            }
        }
        if (!materialList.isEmpty()) {
            err.append(String.format(ResManager.loadKDString("请填写第%1$s行分录组件编码。",
                    "OMStockDataCheck_17", "mmc-om-business", new Object[0]), materialList));
        }
        // 2、始终倒冲时供货仓库必录；若仓库启用了仓位管理，则仓位是必录的
        if (!warehouseList.isEmpty()) {
            err.append(String.format(ResManager.loadKDString("第%1$s行分录倒冲为“始终倒冲”，请填写供货仓库。",
                    "OMStockDataCheck_18", "mmc-om-business", new Object[0]), warehouseList));
        }
        if (!locationList.isEmpty()) {
            err.append(String.format(ResManager.loadKDString("第%1$s行分录倒冲为“始终倒冲”，且供货仓库启用了仓位管理，供货仓位为必填项。",
                    "OMStockDataCheck_19", "mmc-om-business", new Object[0]), locationList));
        }
        if (!backflushtimeList.isEmpty()) {
            err.append(String.format(ResManager.loadKDString("第%1$s行分录倒冲为“始终倒冲”,请填写倒冲时机。",
                    "OMStockDataCheck_20", "mmc-om-business", new Object[0]), backflushtimeList));
        }
        if (!overissuecontrlList.isEmpty()) {
            err.append(String.format(ResManager.loadKDString("请填写第%1$s行分录超发控制。",
                    "OMStockDataCheck_21", "mmc-om-business", new Object[0]), overissuecontrlList));
        }
        // 3、如果备料分录开启备料调拨， 则调出组织是必录的
        if (!outorgunit.isEmpty()) {
            err.append(String.format(ResManager.loadKDString("第%1$s行分录物料启用备料调拨,请填写调出组织。",
                    "OMStockDataCheck_22", "mmc-om-business", new Object[0]), outorgunit));
        }
        // 4、如果事务类型启用考虑生产损耗， 则损耗计算公式必录
        if (!wastagerateList.isEmpty()) {
            err.append(String.format(ResManager.loadKDString("请填写第%1$s行分录损耗计算公式。",
                    "OMStockDataCheck_23", "mmc-om-business", new Object[0]), wastagerateList));
        }
        if (!supplierList.isEmpty()) {
            err.append(String.format(ResManager.loadKDString("第%1$s行分录货主类型为业务单元，请填写货主。",
                    "OMStockDataCheck_24", "mmc-om-business", new Object[0]), supplierList));
        }
        if (!supplyorgList.isEmpty()) {
            err.append(String.format(ResManager.loadKDString("请填写第%1$s行分录的供货组织。",
                    "OMStockDataCheck_25", "mmc-om-business", new Object[0]), supplyorgList));
        }
        if (!isbackflushList.isEmpty()) {
            err.append(String.format(ResManager.loadKDString("请填写第%1$s行分录的倒冲信息。",
                    "OMStockDataCheck_26", "mmc-om-business", new Object[0]), isbackflushList));
        }
        if (!issuemodeList.isEmpty()) {
            err.append(String.format(ResManager.loadKDString("请填写第%1$s行分录的领送料方式。",
                    "OMStockDataCheck_27", "mmc-om-business", new Object[0]), issuemodeList));
        }
        // Brackets are stripped from the list, so [2, 5] reads "2, 5" in the prompt.
        confirmstr = new StringBuilder();
        if (!demanddateList.isEmpty()) {
            confirmstr.append(String.format(ResManager.loadKDString("第%1$s行分录需求日期不在工作日内，是否继续？",
                    "OMStockDataCheck_28", "mmc-om-business", new Object[0]), StringUtils.strip(demanddateList.toString(), "[]")));
        }
        return this;
    }

    /**
     * 备料  用表头序号对应分录的需求日期更新表头需求日期字段
     */
    private void updateDemandDateView(IDataModel model){
        Object seqf = model.getValue("seqfield");
        if(seqf!=null) {
            int seq = (int) seqf;
            Date demand = (Date) model.getValue("demanddate", seq - 1);
            model.setValue("demanddatefield", demand);
        }
    }


    /**
     * The first pass collects distinct replacement-plan ids in order of first appearance. The
     * second pass totals useratio per plan: from main rows (pid "0" with ismainreplace set) and
     * from child rows (pid not "0"), counting each child priority only once. If a plan's total is
     * not 100, the last matching main row is reported. A plan with no main row reports nothing.
     */
    private List<Integer> getReplaceList() {
        List<Integer> replaceList = new ArrayList<Integer>();
        List<String> replaceIdList = new ArrayList<String>();
        DynamicObjectCollection entryEntity = model.getEntryEntity("stockentry");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            if (replacePlan != null) {
                boolean isUsed = false;
                // The plan id is added only if no earlier row used it, so repeated plans are
                // checked once.
                for (int j = 0; j < replaceIdList.size(); j++) {
                    if (replaceIdList.get(j).equals(replacePlan.getPkValue().toString())) {
                        isUsed = true;
                    }
                }
                if (!isUsed) {
                    replaceIdList.add(replacePlan.getPkValue().toString());
                }
            }
        }
        for (int m = 0; m < replaceIdList.size(); m++) {
            int parentIndex = -1;
            List<Integer> childList = new ArrayList<Integer>(16);
            BigDecimal childUseratio = BigDecimal.ZERO;
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = entryEntity.get(i);
                DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
                if (replacePlan != null) {
                    if (replacePlan.getPkValue().toString().equals(replaceIdList.get(m))
                            && "0".equals(entry.getString("pid")) && entry.getBoolean("ismainreplace")) {
                        parentIndex = i;
                        childUseratio = childUseratio.add(entry.getBigDecimal("useratio"));
                    }
                    if (replacePlan.getPkValue().toString().equals(replaceIdList.get(m))
                            && !"0".equals(entry.getString("pid"))) {
                        boolean isUsed = false;
                        Integer childPriority = entry.getInt("priority");
                        // A later child with a priority already counted is ignored. For example,
                        // main 60 plus a priority-1 child at 40 plus a second priority-1 child at
                        // 40 totals 100.
                        for (int j = 0; j < childList.size(); j++) {
                            if (childPriority.equals(childList.get(j))) {
                                isUsed = true;
                            }
                        }
                        if (!isUsed) {
                            childUseratio = childUseratio.add(entry.getBigDecimal("useratio"));
                            childList.add(childPriority);
                        }
                    }
                }
            }
            // compareTo ignores scale, so a total of 100.00 counts as equal to 100.
            if (childUseratio.compareTo(new BigDecimal(100)) != 0) {
                if (parentIndex != -1) {
                    replaceList.add(parentIndex + 1);
                }
            }
        }
        return replaceList;
    }

    /**
     * Returns the 1-based rows whose material matches the product. The comparison uses primary-key
     * strings, and an id that is absent is taken as an empty string.
     */
    private List<Integer> getEqualsMainList(String entityName) {
        List<Integer> equalsMainList = new ArrayList<Integer>();
        DynamicObjectCollection entryEntity = model.getEntryEntity("stockentry");
        // Stock-change entities compare each row's own productno with its materialid, and only
        // rows whose entrychangetype is "A" are checked.
        if(EntityNameUtils.getAllStockChangeName().contains(entityName)){
            for(int i = 0;i < entryEntity.size();i++){
                DynamicObject entry = entryEntity.get(i);
                String changeType = entry.getString("entrychangetype");
                if ("A".equals(changeType)) {
                    String productId = "";
                    DynamicObject productDym =entry.getDynamicObject("productno");
                    if (productDym != null) {
                        productId = productDym.getPkValue().toString();
                    }
                    DynamicObject material = entry.getDynamicObject("materialid");
                    String materialId = "";
                    if (material != null) {
                        materialId = material.getPkValue().toString();
                    }
                    if (productId.equals(materialId)) {
                        equalsMainList.add(i + 1);
                    }
                }
            }
        }else if(entityName.equals("om_componentlist")){
            String productId = "";
            DynamicObject productDym = (DynamicObject) model.getValue("productid");
            if (productDym != null) {
                productId = productDym.getDynamicObject("masterid").getPkValue().toString();
            }
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = entryEntity.get(i);
                DynamicObject material = entry.getDynamicObject("materialid");
                String materialId = "";
                if (material != null) {
                    materialId = material.getDynamicObject("masterid").getPkValue().toString();
                }
                if (productId.equals(materialId)) {
                    equalsMainList.add(i + 1);
                }
            }
        }else{
            String productId = "";
            DynamicObject productDym = (DynamicObject) model.getValue("productid");
            if (productDym != null) {
                productId = productDym.getPkValue().toString();
            }
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = entryEntity.get(i);
                DynamicObject material = entry.getDynamicObject("materialid");
                String materialId = "";
                if (material != null) {
                    materialId = material.getPkValue().toString();
                }
                if (productId.equals(materialId)) {
                    equalsMainList.add(i + 1);
                }
            }
        }

        return equalsMainList;
    }

}
