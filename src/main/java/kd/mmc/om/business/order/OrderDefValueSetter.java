/*
 * Fills in default values on each entry of a batch of production orders, in place. The constructor
 * counts all entries so setDefValue can reserve every entry id with one generator call.
 * setDefValue then walks orders and entries in order, defaulting the transaction type once per
 * order. For each entry it defaults the manufacturing version, BOM, route, inbound department,
 * warehouse, location, quantity limits, units, dates, consigner, yield and route replacement. Most
 * lookups go through OmMftOrderDataHelper; material production info and each organization's
 * inbound ids are cached in instance maps for the instance's lifetime.
 */
package kd.mmc.om.business.order;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bd.mpdm.common.mftorder.utils.CalendarUtils;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;

public class OrderDefValueSetter {

	private static final Log log = LogFactory.getLog(OrderDefValueSetter.class);

	/**
	 * 关联的随工单
	 */
	private List<DynamicObject> orders;
	/**
	 * bom推荐
	 */
	private Map<String, DynamicObject> mBomCacheMap;

	/**
	 * 生产工艺路线
	 */
	private Map<String, DynamicObject> materialProcessRoutMap;

	/**
	 * 物料生产信息缓存
	 */
	private Map<String, DynamicObject> materialMftInfoMap = new HashMap<>(16);

	/**
	 * 组织入库组织缓存
	 */
	private Map<Long, List<Long>> org_inwareOrgIdsMap = new HashMap<>(16);

	// 当前日期
	private Date nowDate = new Date();

	/**
	 * 所有工单的分录数
	 */
	private int orderEntrySize = 0;

	/**
	 * @param orders 随工单
	 */
	public OrderDefValueSetter(List<DynamicObject> orders) {
		// A null list throws; entry counts are taken now, so entries added after construction have
		// no reserved id.
		Objects.requireNonNull(orders);
		this.orders = orders;
		for (DynamicObject order : orders) {
			DynamicObjectCollection entryColl = order.getDynamicObjectCollection("treeentryentity");
			// Orders without an organization are counted here too, though setDefValue skips them.
			orderEntrySize += entryColl.size();
		}

	}

	public void setDefValue() {
		ORM orm = ORM.create();
		// One batch of ids sized for every entry; i indexes it across all orders.
		long[] genLongIds = orm.genLongIds("om_mftorder.treeentryentity", orderEntrySize);
		int i = 0;
		for (DynamicObject order : orders) {
			DynamicObject org = order.getDynamicObject("org");
			if (org == null) {
				log.info("生产组织为空");
				// An order without an organization is skipped whole: no transaction type, no entry
				// ids, and i does not advance.
				continue;
			}
			Long orgId = org.getLong("id");
			// 要塞生产事务类型
			DynamicObject transType = order.getDynamicObject("transactiontype");
			if (transType == null) {
				// May stay null, in which case getBomDynamicObject throws for any entry that still
				// needs a BOM.
				transType = OmMftOrderDataHelper.getTransaction(orgId);
				order.set("transactiontype", transType);
			}
			// 分录
			DynamicObjectCollection entryColl = order.getDynamicObjectCollection("treeentryentity");
			for (DynamicObject entry : entryColl) {
				// id
				entry.set("id", genLongIds[i]);
				i++;
				// 物料生产信息
				DynamicObject materialMftInfo = entry.getDynamicObject("material");
				if (materialMftInfo == null) {
					log.info("物料编码为空");
					continue;
				}
				// 基本单位
				DynamicObject baseUnit = entry.getDynamicObject("baseunit");
				if (baseUnit == null) {
					log.info("基本单位为空");
					continue;
				}
				// 基本数量
				BigDecimal baseQty = entry.getBigDecimal("baseqty");
				// Zero or negative quantities are treated like a missing one.
				if (baseQty == null || (BigDecimal.ZERO.compareTo(baseQty) >= 0)) {
					log.info("基本数量为空");
					continue;
				}
				// 获取物料生产信息
				DynamicObject materialMftInfoCache = materialMftInfoMap.get(materialMftInfo.getString("id"));
				if (materialMftInfoCache == null) {
					// 查询物料生产信息
					materialMftInfo = BusinessDataServiceHelper.loadSingleFromCache(materialMftInfo.getPkValue(),
							"bd_materialmftinfo");
					materialMftInfoMap.put(materialMftInfo.getString("id"), materialMftInfo);
				} else {
					materialMftInfo = materialMftInfoCache;
				}

				// 物料信息
				DynamicObject materialInfo = materialMftInfo.getDynamicObject("masterid");
				// 获取计划变化日期
				Date expendBomTime = entry.getDate("expendbomtime");
				if (expendBomTime == null) {
					// Defaulted before the version query, whose date filters read expendbomtime
					// back from the entry.
					expendBomTime = new Date();
					entry.set("expendbomtime", expendBomTime);
				}

				// 制造版本、获取物料可用的制造版本
				DynamicObject manuVersion = entry.getDynamicObject("manuversion");
				if (manuVersion == null) {
					// 获得制造版本
					Object materialMftId = materialMftInfo.getPkValue();
					// A version qualifies when baseQty lies within beginqty and endqty and the
					// date within begindate and enddate, all bounds inclusive.
					QFilter materialMftInfoQf = new QFilter("material.id", "=", materialMftId);
					QFilter beginQtyQf = new QFilter("beginqty", "<=", baseQty);
					QFilter endQtyQf = new QFilter("endqty", ">=", baseQty);
					QFilter beginDateQf = new QFilter("begindate", "<=", entry.getDate("expendbomtime"));
					QFilter endDateQf = new QFilter("enddate", ">=", entry.getDate("expendbomtime"));
					QFilter[] manuVersionQf = { materialMftInfoQf, beginQtyQf, endQtyQf, beginDateQf, endDateQf };
					manuVersion = BusinessDataServiceHelper.loadSingleFromCache("pdm_manuversion", manuVersionQf);
					entry.set("manuversion", manuVersion);
				}
				// 获得默认的bom
				DynamicObject bom = entry.getDynamicObject("bomid");
				// The BOM lookup uses the version chosen just above, so the version must be
				// settled first.
				if (bom == null) {
					bom = OmMftOrderDataHelper.getBomDynamicObject(materialInfo, orgId,
							manuVersion, transType, expendBomTime, mBomCacheMap);
					entry.set("bomid", bom);
				}

				// 生产工艺路线，获得默认的生产工艺路线，如果版本存在则取版本的，如果版本没有的话则取物料生产信息的
				if (manuVersion != null) {
					DynamicObject processRoute = manuVersion.getDynamicObject("processroute");
					entry.set("processroute", processRoute);
				} else {
					DynamicObject processRoute = OmMftOrderDataHelper.getProcessRoute(materialMftInfo, org, materialProcessRoutMap);
					entry.set("processroute", processRoute);
				}

				// 入库部门
				DynamicObject inwardept = entry.getDynamicObject("inwardept");
				if (inwardept == null) {
					// The material's inbound organization wins; otherwise the first of the
					// organization's inbound ids is used, cached per organization even when that
					// list is empty.
					DynamicObject inwarorg = materialMftInfo.getDynamicObject("inwarorg");
					if (inwarorg != null) {
						entry.set("inwardept", inwarorg);
					} else {
						List<Long> inwardeptIds = org_inwareOrgIdsMap.get(orgId);
						if (inwardeptIds == null) {
							inwardeptIds = OmMftOrderDataHelper.getInwareOrgFilter(orgId);
							org_inwareOrgIdsMap.put(orgId, inwardeptIds);
						}
						if (inwardeptIds != null && !inwardeptIds.isEmpty()) {
							entry.set("inwardept", BusinessDataServiceHelper.loadSingleFromCache(inwardeptIds.get(0), "bos_org"));
						}
					}
				}
				// 默认仓, 入库仓库
				DynamicObject warehouse = entry.getDynamicObject("warehouse");
				if (warehouse == null) {
					// Copied as is, so it stays null when the material has no inbound warehouse.
					entry.set("warehouse", materialMftInfo.getDynamicObject("inwarehouse"));

				}

				// 默认库位，入库库位
				DynamicObject location = entry.getDynamicObject("location");
				if (location == null) {
					entry.set("location", materialMftInfo.getDynamicObject("inwarelocation"));
				}


				// 是否入库数量管控
				entry.set("iscontrolqty", materialMftInfo.get("isstoragelimit"));

				// 入库上限(数量(基本))入库上限率 t×(1+最高上限率)
				entry.set("rcvinhighlimit", materialMftInfo.get("rcvinhighlimit"));
				// The rate is written first because calHighQty reads it back from the entry; a
				// null rate gives an upper limit of zero.
				entry.set("inwarmax",
						OmMftOrderDataHelper.calHighQty(baseQty, baseUnit, entry.getBigDecimal("rcvinhighlimit")));

				// 入库下限(数量(基本))入库下限率 t×(1-下限率)
				entry.set("rcvinlowlimit", materialMftInfo.get("rcvinlowlimit"));
				entry.set("inwarmin",
						OmMftOrderDataHelper.calLowQty(baseQty, baseUnit, entry.getBigDecimal("rcvinlowlimit")));

				// 计划信息：
				// 单位
				DynamicObject unit = entry.getDynamicObject("unit");
				if (unit == null) {
					// Default unit from the material; when no unit is found, qty and planqty are
					// left untouched.
					entry.set("unit", materialMftInfo.get("mftunit"));
					unit = materialMftInfo.getDynamicObject("mftunit");
				}
				// 计划数量(转换数量)
				StringBuilder errMsg = new StringBuilder();
				// 计算得出的数量
				if (unit != null) {
					// Converts baseQty from the base unit into the entry unit for this material.
					BigDecimal qty = UnitConvertHelper.calculateNewQty(baseQty, unit.getLong("id"), baseUnit.getLong("id"), materialMftInfo.getLong("masterid.id"), errMsg);
					entry.set("qty", qty);
					// 计划数量
					entry.set("planqty", qty);
				}
				// 生产部门,
				DynamicObject producedept = entry.getDynamicObject("producedept");
				if (producedept == null) {
					entry.set("producedept", materialMftInfo.get("departmentorgid"));
				}
				// 计划开工时间
				Date beginDate = entry.getDate("planbegintime");
				if (beginDate == null) {
					// 获得最近一个工作日
					beginDate = CalendarUtils.getRecentleWorkDate(org, nowDate);
					entry.set("planbegintime", beginDate);
				}
				// 获取物料计划信息
				DynamicObject materialPlanInfo = MaterialPlanQueryHelper.getDataCacheByMaterial(materialInfo, org);

				// 计算计划完工时间
				Date endTime = OmMftOrderDataHelper.calPlanEndTime(beginDate, materialPlanInfo, baseQty);
				if (endTime != null) {
					entry.set("planendtime", CalendarUtils.getRecentleWorkDate(org, endTime));
				}


				// 计划备料时间
				Date planDate = entry.getDate("planpreparetime");
				if (planDate == null) {
					// nowDate is fixed at construction, so every entry in the batch gets the same
					// timestamp.
					planDate = nowDate;
					entry.set("planpreparetime", planDate);
				}
				// 入库委托人
				DynamicObject inWar = entry.getDynamicObject("inwarconsigner");
				if (inWar == null) {
					// Reads the inbound department set above, so the consigner follows the
					// defaulted department.
					inWar = OmMftOrderDataHelper.getInWar(orgId,
							entry.getLong("inwardept.id"));
					entry.set("inwarconsigner", inWar);
				}


				// 成品率，默认值
				// 行上有大于0的值则用行上的，否则取bom或物料计划信息上的
				BigDecimal yield = entry.getBigDecimal("yieldrate");
				// A positive yield is kept; otherwise the BOM's yield is used, then the plan
				// info's yield, then 1.
				if (yield == null || !(BigDecimal.ZERO.compareTo(yield) < 0)) {
					// 如果BOM为空，使用物料生产计划页签上的生产成品率
					if (bom == null) {
						if (materialPlanInfo != null) {
							// 生产计划页签上的成品率
							BigDecimal yieldrate = (BigDecimal) materialPlanInfo.get("yield");
							entry.set("yieldrate", yieldrate);
						} else {
							entry.set("yieldrate", 1);
						}
					} else {
						// bom头取成品率默认值
						BigDecimal yieldrate = (BigDecimal) bom.get("yieldrate");
						entry.set("yieldrate", yieldrate);
					}
				}
				// 生产工艺路线(路线替代字段)
				DynamicObject routereplace = entry.getDynamicObject("routereplace");
				if (routereplace == null) {
					DynamicObject processRoute = entry.getDynamicObject("processroute");
					if (processRoute != null) {
						// Loads the full route record of the process route set earlier in this
						// loop to read its routereplace.
						DynamicObject route = BusinessDataServiceHelper.loadSingle(processRoute.getPkValue(), "pdm_route");
						entry.set("routereplace", route.get("routereplace"));
					}
				}
			}

		}
	}

	public List<DynamicObject> getOrders() {
		return orders;
	}
}
