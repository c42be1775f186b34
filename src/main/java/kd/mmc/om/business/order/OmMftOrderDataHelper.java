/*
 * Static helpers that fill in defaults on production order entries. They pick a production
 * transaction type per organization, look up a BOM and a process route per material through
 * optional caller-supplied maps, and find inbound organizations and consigners through
 * organization relations. They also compute receipt quantity limits rounded by the base unit and
 * derive a planned end date from material plan lead times. batchSetDefValue hands a list of orders
 * to OrderDefValueSetter, which calls most of the other methods here for each entry; the methods
 * share no state of their own.
 */
package kd.mmc.om.business.order;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.OrderCommonService;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsProcessRouteQueryHelper;
import kd.bd.mpdm.common.utils.MulBaseDataUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OmMftOrderDataHelper {

	/**
	 * Entity key used both to build the organization filter and to load the transaction type
	 * itself.
	 */
	private static final String	TRANSTYPE_KEY	= "mpdm_transactproduct";

	/**
	 * 批量设置默认值
	 * 
	 * @param orders 随工单集合
	 * @return
	 */
	public static List<DynamicObject> batchSetDefValue(List<DynamicObject> orders) {
		// Defaults are written into the given objects in place; the returned list is the same list
		// that was passed in.
		OrderDefValueSetter setter = new OrderDefValueSetter(orders);
		setter.setDefValue();
		return setter.getOrders();
	}

	/**
	 * 获取生效的默认的生产事务类型
	 *
	 * @param orgId 生产组织
	 * @return 生产事务类型
	 */
	public static DynamicObject getTransaction(Long orgId) {

		// This organization filter, together with status C and enable 1, is part of both lookups
		// below.
		QFilter orgQf = BaseDataServiceHelper.getBaseDataFilter(TRANSTYPE_KEY, orgId);
		QFilter statusQf = new QFilter("status", "=", "C");
		QFilter enableQf = new QFilter("enable", "=", "1");
		// First attempt needs all five filters to match, including the isfault flag and one fixed
		// transaction type id.
		QFilter isFaultQf = new QFilter("isfault", "=", true);
		QFilter typeIdQf = new QFilter("transactiontype", "=", Long.valueOf("1213802446967548928"));
		QFilter[] planA = { orgQf, statusQf, enableQf, isFaultQf, typeIdQf };

		DynamicObject transType = BusinessDataServiceHelper.loadSingleFromCache(TRANSTYPE_KEY, planA);
		if (transType != null) {
			return transType;
		}
		// 拿生产领域的第一条
		QFilter domainQf = new QFilter("transactiontype.domain", "=", "5");
		// Second attempt drops the isfault flag and the fixed type id and asks for domain 5
		// instead; the method returns null when this also finds nothing.
		QFilter[] planB = { orgQf, statusQf, enableQf, domainQf };
		transType = BusinessDataServiceHelper.loadSingleFromCache(TRANSTYPE_KEY, planB);
		return transType;
	}

	/**
	 * 获取生效的默认的生产事务类型,key为生产组织,value生效的默认生产事务类型
	 *
	 * @param orgIds 生产组织
	 * @return 生产事务类型
	 */
	public static Map<Long, DynamicObject> getTransactionMap(Set<Long> orgIds) {
		// A null set throws here; each organization costs one getTransaction call, and its value
		// in the map may be null.
		Objects.requireNonNull(orgIds);
		// 根据组织查询对应的生产事务类型，组织id和生产事务类型映射
		Map<Long, DynamicObject> map = new HashMap<>(orgIds.size());
		for (Long orgId : orgIds) {
			map.put(orgId, getTransaction(orgId));
		}
		return map;
	}

	/**
	 * 获得默认的开工单下的默认的bom版本。 根据物料id+生产组织id+生产事务类型id从缓存中获取bom， 如果没有获取到则从数据库获取默认的BOM的版本
	 *
	 * @param material          物料信息
	 * @param orgID             生产组织id
	 * @param transactionType   生产事务类型
	 * @param mBomCacheMap      缓存Map
	 * @param entryManuversion 制造版本
	 * @return 默认的bom版本，物料清单（bom）
	 *
	 */
	@SuppressWarnings("unchecked")
	public static DynamicObject getBomDynamicObject(DynamicObject material, Long orgID,
			DynamicObject entryManuversion, DynamicObject transactionType, Date expendbomtime, Map<String, DynamicObject> mBomCacheMap) {
		// Fails with a business exception rather than building a key from a missing transaction
		// type.
		if (transactionType == null) {
			ErrorCode ec = new ErrorCode("transactionType is null",
					ResManager.loadKDString("没有可用的生产事务类型。", "OmMftOrderDataHelper_0", "mmc-om-business", new Object[0]));
			throw new KDBizException(ec, new Object[0]);

		}
		// 版本
		String keys = material.getPkValue() + "_" + orgID + "_" + transactionType.getPkValue() + "_"
				+ (entryManuversion == null ? 0L : entryManuversion.getPkValue());
		// 变化日期
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		// The key is material, organization, transaction type and manufacturing version ids (0
		// when there is no version) joined by underscores, with the yyyy-MM-dd text appended right
		// after the version id, e.g. 11_22_33_0 followed by the day; only the day counts, so two
		// times on the same day share one entry.
		keys = keys + dateFormat.format(expendbomtime);

		// A stored null is returned too, so a material without a BOM is not queried again through
		// the same map.
		if ((mBomCacheMap != null) && (mBomCacheMap.containsKey(keys))) {
			return mBomCacheMap.get(keys);
		}
		String selectProperties = "number,enable,id,ecn,type,version,iscoproduct,copentry,copentry.copentrymaterial,yieldrate";
		String orderByStr = "";
		DynamicObjectCollection bomtypes = transactionType.getDynamicObjectCollection("bomtypes");
		List<Long> pkValues = MulBaseDataUtils.getPkValuesByMulData(bomtypes);
		Set<Long> bomTypeIDSet = null;
		// An empty BOM type list leaves bomTypeIDSet null instead of passing an empty set.
		if ((pkValues != null) && (!(pkValues.isEmpty()))) {
			bomTypeIDSet = new HashSet<Long>(pkValues);
		}
		DynamicObject bom = MsBomQueryHelper.getBomFromCache(material, orgID, entryManuversion, bomTypeIDSet,
				expendbomtime, selectProperties, orderByStr);
		// With no map from the caller a local one is made, so the result is returned but not kept
		// past this call.
		if (mBomCacheMap == null) {
			mBomCacheMap = new HashMap<String, DynamicObject>(16);
		}
		// The result is stored even when it is null.
		mBomCacheMap.put(keys, bom);

		return mBomCacheMap.get(keys);
	}

	/**
	 *获取生产工艺路线是从缓存中获取还是直接从数据库获， 根据物料id+生产组织id从缓存中获取， 如果没有获取到则从数据库获取默认的生产工艺路线
	 */
	public static DynamicObject getProcessRoute(DynamicObject mftmaterial, DynamicObject org, Map<String, DynamicObject> materialProcessRoutMap) {
		// Key is PR_ plus the material and organization ids, e.g. PR_11_22; unlike the BOM key it
		// carries no version or date.
		String mapKeys = "PR_" + mftmaterial.getPkValue() + "_" + org.getPkValue();
		if ((materialProcessRoutMap != null) && (materialProcessRoutMap.containsKey(mapKeys))) {
			return materialProcessRoutMap.get(mapKeys);
		}
		// As with the BOM lookup, a missing map becomes a local one that lives only for this call.
		if (materialProcessRoutMap == null) {
			materialProcessRoutMap = new HashMap<String, DynamicObject>(16);
		}
		DynamicObject processRoute = null;

		String selectProperties = "id,routeversion.effectdate";
		// When the query returns a map of routes, filterByorderBy reduces it to a single route;
		// otherwise the route stays null and is stored as null.
		Object queriedRoutes = MsProcessRouteQueryHelper.queryRouteMapFromCache(mftmaterial, org, selectProperties);
		if (queriedRoutes != null) {
			Map<Object, DynamicObject> processrouteMap = (Map<Object, DynamicObject>) queriedRoutes;
			OrderCommonService orderCommonService = new OrderCommonService();
			processRoute = orderCommonService.filterByorderBy(processrouteMap);
		}

		materialProcessRoutMap.put(mapKeys, processRoute);
		return materialProcessRoutMap.get(mapKeys);
	}


	/**
	 * 获取入库组织
	 * 
	 * @param mftOrg 生产组织
	 * @return 入库组织id
	 */
	public static List<Long>  getInwareOrgFilter(Long mftOrg) {
		// 过滤生产组织
		List<Long> filterList = new ArrayList<Long>();
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(mftOrg, "bos_org");
		// 判断生产组织是否核算组织
		boolean isAccounting = org.getBoolean("fisaccounting");
		if (isAccounting) {
			// 生产组织是核算组织
			List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", mftOrg);
			if (!allToOrg.isEmpty()) {
				filterList.addAll(allToOrg);
			}
		} else {
			// Otherwise a linked organization is looked up first; when there is none, the company
			// of the organization is the starting point, and 0L is used if no company id comes
			// back.
			List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs("04", mftOrg, "10");
			if (fromOrgs.isEmpty()) {
				Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(mftOrg, Boolean.FALSE,
						Boolean.TRUE);
				Object fromOrg = (map != null && !map.isEmpty()) ? map.get("id") : 0L;
				Long longFromOrg = (Long) fromOrg;
				List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", longFromOrg);
				if (!allToOrg.isEmpty()) {
					filterList.addAll(allToOrg);
				}
			} else {
				// Only the first linked organization is followed.
				Long fromOrg = fromOrgs.get(0);
				List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", fromOrg);
				if (!allToOrg.isEmpty()) {
					filterList.addAll(allToOrg);
				}
			}

		}
		// The list is empty when no relation is found.
		return filterList;
	}

	/**
	 * 计算入库下限数量，小数位数按基本单位精度，舍入规则按基本单位设置
	 * 
	 * @param baseQty      基本数量
	 * @param baseUnit     基本单位
	 * @param lowLimit     下限百分比
	 * @return
	 */
	public static BigDecimal calLowQty(BigDecimal baseQty, DynamicObject baseUnit, BigDecimal lowLimit) {
		// Any missing input gives zero rather than a limit.
		if (baseQty == null || baseUnit == null || lowLimit == null) {
			return BigDecimal.ZERO;
		}
		/** 基本单位精度、 单据精度、精度舍入*/
		int basePrecision = 0;
		String basePrecisionAccount = null;
		int basePresisionDeal = 0;
		basePrecision = baseUnit.getInt("precision");
		basePrecisionAccount = baseUnit.getString("precisionaccount");
		basePresisionDeal = getPrecisionDeal(basePrecisionAccount);

		// 下浮下限t×(1-下限率)
		BigDecimal extraratioqty = baseQty.multiply(BigDecimal.ONE.subtract(lowLimit.divide(BigDecimal.valueOf(100), 4, BigDecimal.ROUND_HALF_UP)));
		// Scale comes from the unit's precision and the rounding mode from its precisionaccount.
		extraratioqty = extraratioqty.setScale(basePrecision, basePresisionDeal);
		return extraratioqty;
	}

	/**
	 * 计算入库上限数量，小数位数按基本单位精度，舍入规则按基本单位设置
	 * 
	 * @param baseQty      基本数量
	 * @param baseUnit     基本单位
	 * @param highLimit    最大数量放大百分比
	 * @return
	 */
	public static BigDecimal calHighQty(BigDecimal baseQty, DynamicObject baseUnit, BigDecimal highLimit) {
		// Any missing input gives zero rather than a limit.
		if (baseQty == null || baseUnit == null || highLimit == null) {
			return BigDecimal.ZERO;
		}
		/** 基本单位精度、 单据精度、精度舍入*/
		int basePrecision;
		String basePrecisionAccount;
		int basePresisionDeal;

		basePrecision = baseUnit.getInt("precision");
		basePrecisionAccount = baseUnit.getString("precisionaccount");
		basePresisionDeal = getPrecisionDeal(basePrecisionAccount);

		// 上浮上限t×(1+最高上限率)
		BigDecimal extraratioqty = baseQty.multiply(BigDecimal.ONE.add(highLimit.divide(BigDecimal.valueOf(100), 4, BigDecimal.ROUND_HALF_UP)));
		extraratioqty = extraratioqty.setScale(basePrecision, basePresisionDeal);
		return extraratioqty;
	}

	/**
	 * Maps precisionaccount codes to BigDecimal rounding modes; unknown codes fall back to half
	 * up, and a null code makes the string switch throw NullPointerException.
	 */
	public static int getPrecisionDeal(String precisionaccount) {
		int deal = BigDecimal.ROUND_HALF_UP;
		switch (precisionaccount) {
		case "1":// 四舍五入
			deal = BigDecimal.ROUND_HALF_UP;
			break;
		case "2":// 舍去尾数
			deal = BigDecimal.ROUND_DOWN;
			break;
		case "3":// 进一
			deal = BigDecimal.ROUND_UP;
			break;
		default:
			break;
		}
		return deal;
	}

	/**
	 * 根据开工单上的计划开工日期计算出计划完工日期
	 *
	 * @param beginDate 计划开工日期
	 * @param materialPlanInfo    物料计划信息
	 * @param qty                 数量
	 * @return 计划完工日期
	 */
	public static Date calPlanEndTime(Date beginDate, DynamicObject materialPlanInfo, BigDecimal qty) {
		Calendar calendar = Calendar.getInstance();
		// A null begin date gives a null end date, before any lead time is read.
		if (Objects.isNull(beginDate)) {
			return null;
		}
		calendar.setTime(beginDate);
		// 物料计划信息为空则计划完工时间等于计划开工时间
		if (materialPlanInfo == null) {
			return calendar.getTime();
		}
		// 从物料计划信息对象中获取信息
		String leadtimetype = materialPlanInfo.getString("leadtimetype");
		int fixedleadtime = materialPlanInfo.getInt("fixedleadtime");
		int changeleadtime = materialPlanInfo.getInt("changeleadtime");
		int preprocessingtime = materialPlanInfo.getInt("preprocessingtime");
		int postprocessingtime = materialPlanInfo.getInt("postprocessingtime");
		int changebatch = materialPlanInfo.getInt("changebatch");

		// "A" adds the fixed lead time in days. "B" adds qty × change lead time ÷ change batch,
		// rounded up, e.g. 25 × 2 ÷ 10 = 5 days. Pre- and post-processing
		// days are added in every case.
		if ("A".equals(leadtimetype)) {
			calendar.add(Calendar.DAY_OF_MONTH, fixedleadtime);
		} else if ("B".equals(leadtimetype)) {
			BigDecimal decChangebatch = new BigDecimal(changebatch);
			BigDecimal decChangeleadtime = new BigDecimal(changeleadtime);
			// A zero change batch adds no variable lead time and avoids a division by zero; lead
			// time types other than A and B add none either.
			if (changebatch != 0) {
				BigDecimal result = qty.multiply(decChangeleadtime).divide(decChangebatch, 0, BigDecimal.ROUND_UP);
				calendar.add(Calendar.DAY_OF_MONTH, result.intValue());
			}
		}
		calendar.add(Calendar.DAY_OF_MONTH, preprocessingtime);
		calendar.add(Calendar.DAY_OF_MONTH, postprocessingtime);

		return calendar.getTime();
	}


	/**
	 * 获取入库组织
	 * 
	 * @param mftOrgId 生产组织id
	 * @param inOrgId  入库部门orgId
	 * @return 入库组织
	 */
	public static DynamicObject getInWar(Long mftOrgId, Long inOrgId) {
		// The branch taken depends on the fisaccounting flag of the production organization.
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(mftOrgId, "bos_org");
		// 判断生产组织是否核算组织
		boolean isAccounting = org.getBoolean("fisaccounting");
		if (isAccounting) {
			// 生产组织是核算组织
			return org;
		} else {
			OrgRelationParam param = new OrgRelationParam();
			// Otherwise the relation lookup starts from the inbound department, not from the
			// production organization.
			param.setOrgId(inOrgId); // 入库部门
			param.setFromViewType("10");
			param.setToViewType("05");
			param.setDirectViewType("toorg");
			// Including itself lets the inbound department be its own result when it qualifies.
			param.setIncludeSelf(true); // 包含自身
			List<Long> allToOrg = OrgUnitServiceHelper.getBizRelationOrgIds(param);
			if (!(CollectionUtils.isEmpty(allToOrg))) {
				// Only the first related id is loaded.
				return BusinessDataServiceHelper.loadSingleFromCache(allToOrg.get(0), "bos_org");
			}
		}
		// Null when the relation lookup finds nothing.
		return null;
	}

}
