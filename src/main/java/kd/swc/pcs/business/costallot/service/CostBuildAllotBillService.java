/*
 * Builds cost allocation bills from cost allocation detail records, then writes back both the
 * bills and the details. Details are read in batches of 1000, either by explicit ids or by paged
 * filter queries. doBuildAllotBill assigns each detail to a bill: one bill per split-dimension
 * key, or a single bill when the split rule yields no dimensions. It also merges the detail's
 * entry rows into instance maps, keyed by cost item, segment hash and dates. saveAllotBills then
 * turns the merged rows into bill entries, sums amounts per bill, sorts the entries and saves the
 * bills, after which each detail batch is saved with its new bill id. Reading and grouping happen
 * first; both saves then run inside one new transaction.
 */
package kd.swc.pcs.business.costallot.service;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.pcs.common.events.CostAllotBillArgs;
import kd.sdk.swc.pcs.service.api.ICostAllotBillService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCNumberGenerater;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costallot.CostBuildAllotBillHelper;
import kd.swc.pcs.business.costallot.helper.CostAllotBillExtService;
import kd.swc.pcs.business.costallotbill.helper.CostAllotBillHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 批量生成分摊单服务
 */
public class CostBuildAllotBillService {
	private static final Log LOGGER = LogFactory.getLog(CostBuildAllotBillService.class);
	/**
	 * Maps a split key from getSplitKey to the bill created for it, so every detail with the same
	 * split dimension values lands on one bill. Nothing in this class clears this map or the two
	 * below, so their content carries over between calls on the same instance.
	 */
	private Map<String, DynamicObject> dimensionsRefAllotBillMap = new HashMap<>(16);
	/**
	 * Maps a merge key to the accumulated row data. The key joins cost item id, segment hash and
	 * the three formatted dates with underscores. The value holds the summed assuAmount plus the
	 * bill and field values of the last detail entry that hit that key.
	 */
	private Map<String, Map<String, Object>> mergeAllotDetailDataMap = new HashMap<>(16);
	/**
	 * Filled by saveAllotBills: bill number to the bill that collects the entries of all merged
	 * rows pointing at it. Its values are what gets sorted, passed to the extension and saved.
	 */
	private Map<String, DynamicObject> billNoRefCostBillObjMap = new HashMap<>(16);
	/**
	 * The single bill used for every detail when the split rule gives no dimensions; it is set in
	 * batchProcessAllotDetails only in that case.
	 */
	private DynamicObject notSplitCostAllotBillObj;
	/**
	 * Creating organization of the cost adapter, written in batchProcessAllotDetails before any
	 * bill is created, because createCostAllotBillObj copies it into each bill's org field.
	 */
	private Long orgId;
	
	/**
	 * Renames costadaptionid, splitbillruleid and caltaskidlist to the keys the helper queries
	 * read and copies the other filters unchanged. It also forces checkperm to "1" and passes no
	 * explicit detail ids, so details are selected by the filters alone.
	 */
	public Map<String, Object> buildAllotBill(Map<String, Object> filterMap) {
		Map<String, Object> filterMapNew = new HashMap<>(16);
		filterMapNew.put("costadaption", filterMap.get("costadaptionid"));
		filterMapNew.put("splitbillrule", filterMap.get("splitbillruleid"));
		
		filterMapNew.put("caltaskaccord", filterMap.get("caltaskaccord"));
		filterMapNew.put("startdate", filterMap.get("startdate"));
		filterMapNew.put("enddate", filterMap.get("enddate"));
		filterMapNew.put("caltasks", filterMap.get("caltaskidlist"));
		filterMapNew.put("allotDetailIdList", filterMap.get("allotDetailIdList"));
		filterMapNew.put("checkperm", "1");
		return buildAllotBillNew(filterMapNew, null);
	}
	
	/**
	 * An explicit id list wins: its size is taken as the count without querying. Otherwise the
	 * helper counts the details matching the filter map.
	 */
	private int getCostAllotDetailSize(Map<String, Object> filterMap, List<Long> allotDetailIds) {
		return CollectionUtils.isNotEmpty(allotDetailIds) ? allotDetailIds.size()
				: CostBuildAllotBillHelper.getCostAllotDetailSize(filterMap);
	}
	
	private void batchProcessAllotDetails(Map<String, Object> filterMap, List<Long> allotDetailIds,
			int costAllotDetailSize, List<DynamicObject[]> queryResults) {
		// 组装维度数据根据查询的数据中已维度数据按维度值生成分摊单集合，没有拆分维度时只生成一个分摊单
		Long costAdaptionId = (Long) filterMap.get("costadaption");
		// Both ids are read by direct cast, so the filter map must hold them as Long values;
		// buildAllotBill copies them through unchanged.
		Long splitBillRuleId = (Long) filterMap.get("splitbillrule");
		
		boolean isSplit = true;
		// 获取拆分维度id
		List<Long> splitDimensionIdList = new ArrayList<>(10);
		// A null or non-positive rule id leaves the dimension list empty, which turns splitting
		// off below.
		if (splitBillRuleId != null && splitBillRuleId > 0L) {
			splitDimensionIdList = CostBuildAllotBillHelper.getSplitDimensionIds(splitBillRuleId);
		}
		// 获取成本适配对象
		DynamicObject costAdapterObj = CostAllotBillHelper.queryAdapterObj(costAdaptionId);
		Long costStruId = costAdapterObj.getLong("coststru.id");
		// Must be stored before the no-split bill is created a few lines down, since
		// createCostAllotBillObj reads this field.
		orgId = costAdapterObj.getLong("createorg.id");//创建组织
		if (splitDimensionIdList.isEmpty()) {
			isSplit = false;
			// 若按对应关系不拆分,分摊单只有一个，不存在拆分的维度值
			notSplitCostAllotBillObj = createCostAllotBillObj(costAdaptionId);
		}
		// Maps each dimension id of the adapter's cost structure to the storage field suffix that
		// getSplitKey appends to costsetupconst.segment.
		Map<Long, String> dimensionIdRefStoragesetMap = CostBuildAllotBillHelper
				.queryDimensionIdRefStoragesetMap(costStruId);
		if (CollectionUtils.isNotEmpty(allotDetailIds)) {
			// 每1000条分摊明细处理一次
			List<List<Long>> splitIds = Lists.partition(allotDetailIds, 1000);
			for (List<Long> subIds : splitIds) {
				DynamicObject[] costAllotDetailArr = CostBuildAllotBillHelper.getCostAllotDetailArrByIds(subIds);
				// Each batch array is kept so the same modified objects can be saved after the
				// bills get ids; doBuildAllotBill changes them only in memory.
				queryResults.add(costAllotDetailArr);
				doBuildAllotBill(costAllotDetailArr, dimensionIdRefStoragesetMap, splitDimensionIdList, costAdaptionId, isSplit);
			}
		} else {
			// 根据过滤条件循环查分摊明细表（分页）
			int pageCount = (costAllotDetailSize / 1000) + 1;
			for (int i = 0; i < pageCount; i++) {
				DynamicObject[] costAllotDetailArr = CostBuildAllotBillHelper.getCostAllotDetailArr(filterMap, i);
				queryResults.add(costAllotDetailArr);
				doBuildAllotBill(costAllotDetailArr, dimensionIdRefStoragesetMap, splitDimensionIdList, costAdaptionId, isSplit);
			}
		}
	}
	
	/**
	 * 生成分摊单
	 */
	public Map<String, Object> buildAllotBillNew(Map<String, Object> filterMap, List<Long> allotDetailIds) {
		Map<String, Object> resultMap = new HashMap<>(16);
		int costAllotDetailSize = getCostAllotDetailSize(filterMap, allotDetailIds);
		LOGGER.info("create allotbill start ,total size:{}", costAllotDetailSize);
		long startTime = System.currentTimeMillis();
		// totalCount is reported even when nothing is built.
		resultMap.put("totalCount", costAllotDetailSize);
		// 分摊明细记录数<1,返回错误提示
		if (costAllotDetailSize < 1) {
			String message = ResManager.loadKDString("当前条件下没有可生成分摊单的分摊明细，请修改条件后重试。","CostBuildAllotBillService_0","swc-pcs-business");
			resultMap.put("errorMsg", message);
			return resultMap;
		}
		List<DynamicObject[]> queryResults = new ArrayList<>(costAllotDetailSize);
		// All reading and grouping happen here, before the transaction opens; only the saves below
		// run inside it.
		batchProcessAllotDetails(filterMap, allotDetailIds, costAllotDetailSize, queryResults);
		// The bill save and every detail save share one new transaction, so either all are written
		// or none are. An exception is logged and rolled back, and the result then holds its
		// errorMsg and no allotbillids.
		TXHandle txHandle = TX.requiresNew();
		try {
			// 生成分摊单分录记录，一次性保存
			Object[] allotBillObjArr = saveAllotBills();
			// Only DynamicObject results are taken as saved bills, and their ids form the
			// allotbillids result list.
			List<Long> allotBillIds = new ArrayList<>(allotBillObjArr.length);
			for (Object allotBill : allotBillObjArr) {
				if (allotBill instanceof DynamicObject) {
					allotBillIds.add(((DynamicObject) allotBill).getLong("id"));
				}
			}
			resultMap.put("allotbillids", allotBillIds);
			// 保存分摊明细表
			for (DynamicObject[] costAllotDetailArr : queryResults) {
				// Detail batches are saved after the bills because setAllotBillId needs the ids
				// the bill save produced.
				doSave(costAllotDetailArr, allotBillObjArr);
			}
		} catch (Exception e) {
			LOGGER.error("create allotbill error:{}",e.getMessage());
			txHandle.markRollback();
			resultMap.remove("allotbillids");
			resultMap.put("errorMsg", "Execution failure!" + e.getMessage());
		} finally {
			txHandle.close();
		}
		long endTime = System.currentTimeMillis();
		LOGGER.info("create allotbill end,total time:{}ms", (endTime - startTime));
		return resultMap;
	}
	
	/**
	 * 对当前的分摊明细记录作处理[这里对应的拆分规则为“按对应关系拆分”、“不拆分”]
	 * @param costAllotDetailArr 分摊明细记录列表
	 * @param dimensionIdRefStoragesetMap 维度id对应存储字段
	 * @param splitDimensionIdList 拆分维度id集合
	 */
	public void doBuildAllotBill(DynamicObject[] costAllotDetailArr, Map<Long, String> dimensionIdRefStoragesetMap, List<Long> splitDimensionIdList, Long costAdaptionId, boolean isSplit) {
		// Each detail picks its bill first. When splitting, a bill is created the first time its
		// split key appears, across all batches, and reused for later details with that key.
		for (DynamicObject costAllot : costAllotDetailArr) {
			DynamicObject costAllotBillObj;
			if (isSplit) {
				String splitKey = getSplitKey(costAllot, dimensionIdRefStoragesetMap, splitDimensionIdList);
				costAllotBillObj = dimensionsRefAllotBillMap.get(splitKey);
				if (costAllotBillObj == null) {
					costAllotBillObj = createCostAllotBillObj(costAdaptionId);
					dimensionsRefAllotBillMap.put(splitKey, costAllotBillObj);
				}
			} else {
				costAllotBillObj = notSplitCostAllotBillObj;
			}
			String costSetupConstId = costAllot.getString("costsetupconst.id");
			String segmentValMd5 = costAllot.getString("costsetupconst.segmentvalmd5");
			String costSetupConstVal = costAllot.getString("costsetupconstval");
			Date startDate = costAllot.getDate("startdate");
			Date endDate = costAllot.getDate("enddate");
			Date payDate = costAllot.getDate("paydate");
			String startDateStr;
			String endDateStr;
			String payDateStr;
			// A formatting failure blanks all three date strings, so such rows merge with other
			// blank-date rows by cost item and segment hash alone.
			try {
				startDateStr = SWCDateTimeUtils.format(startDate, "yyyy-MM-dd");
				endDateStr = SWCDateTimeUtils.format(endDate, "yyyy-MM-dd");
				payDateStr = SWCDateTimeUtils.format(payDate, "yyyy-MM-dd");
			}catch (Exception e) {
				LOGGER.error("data convert to String error:{}",e.getMessage());
				startDateStr = "";
				endDateStr = "";
				payDateStr = "";
			}
			//分摊明细分录行
			DynamicObjectCollection costAllotDetailEntryColl = costAllot.getDynamicObjectCollection("pcs_allotdetailentry");
			//分录行中的核算项目、分摊金额用于分摊单分录赋值及合并数据:分录数据合并
			for (DynamicObject costAllotDetailEntry : costAllotDetailEntryColl) {
				String costItemId = costAllotDetailEntry.getString("costitem.id");
				BigDecimal assuAmount = costAllotDetailEntry.getBigDecimal("assuamount");
				// Example: cost item 7 and segment hash h give 7_h_ followed by the three dates.
				// Entries from any details that share that full key become one bill entry.
				String mergeKey = String.join("_", costItemId, segmentValMd5, startDateStr, endDateStr, payDateStr);
				LOGGER.info("CostBuildAllotBillService doBuildAllotBill mergeKey:{}", mergeKey);
				//分摊数据合并
				Map<String, Object> mergedAllotDetailInfoMap = mergeAllotDetailDataMap.get(mergeKey);
				if (mergedAllotDetailInfoMap == null) {
					mergedAllotDetailInfoMap = new HashMap<>(16);
					mergeAllotDetailDataMap.put(mergeKey, mergedAllotDetailInfoMap);
					mergedAllotDetailInfoMap.put("assuAmount", BigDecimal.ZERO);
				}
				// Only assuAmount accumulates. The bill, ids, value and dates are overwritten by
				// the last entry with this key, so a key seen under two split keys ends up on the
				// bill of the later one.
				mergedAllotDetailInfoMap.put("allotBillObj", costAllotBillObj);
				mergedAllotDetailInfoMap.put("costItemId", Long.valueOf(costItemId));
				// A detail without a cost setup constant is stored with id 0.
				mergedAllotDetailInfoMap.put("costSetupConstId", Long.valueOf(costSetupConstId == null ? "0" : costSetupConstId));
				mergedAllotDetailInfoMap.put("costSetupConstVal", costSetupConstVal);
				// Example: entries of 100 and 50 under one key leave assuAmount at 150.
				mergedAllotDetailInfoMap.put("assuAmount", assuAmount.add((BigDecimal) mergedAllotDetailInfoMap.get("assuAmount")));
				mergedAllotDetailInfoMap.put("startDate", startDate);
				mergedAllotDetailInfoMap.put("endDate", endDate);
				mergedAllotDetailInfoMap.put("payDate", payDate);
			}
			//更新分摊明细数据分摊状态、分摊单号
			costAllot.set("allotbillstatus", "B");
			costAllot.set("allotbillno", costAllotBillObj.getString("billno"));
		}
	}

	/**
	 * 合并数据集生成分摊单分录,并保存一次分摊单
	 *
	 * @return 分摊单记录列表
	 */
	private Object[] saveAllotBills() {
		// Merged rows are grouped back by bill number. The first row of a bill sets amountsum
		// outright, later rows add to it, and each row adds one entry. Example: rows of 150 and 30
		// on one bill give amountsum 180 and two entries. Bills that received no merged row never
		// enter the map and are not saved.
		for (Map.Entry<String, Map<String, Object>> mergeAllotDetailDataEntry : mergeAllotDetailDataMap.entrySet()) {
			Map<String, Object> mergedAllotDetailInfoMap = mergeAllotDetailDataEntry.getValue();
			DynamicObject allotBillObj = (DynamicObject) mergedAllotDetailInfoMap.get("allotBillObj");
			String billNo = allotBillObj.getString("billno");
			DynamicObject costAllotBillEntryObj = generateCostAllotBillEntryObj(mergedAllotDetailInfoMap);
			DynamicObject repeatAllotBillObj = billNoRefCostBillObjMap.get(billNo);
			if (repeatAllotBillObj == null) {
				// 分摊单HashMap
				billNoRefCostBillObjMap.put(billNo, allotBillObj);
				allotBillObj.set("amountsum", mergedAllotDetailInfoMap.get("assuAmount"));
				allotBillObj.getDynamicObjectCollection("entryentity").add(costAllotBillEntryObj);
			} else {
				BigDecimal amountSum = repeatAllotBillObj.getBigDecimal("amountsum");
				repeatAllotBillObj.set("amountsum", amountSum.add((BigDecimal) mergedAllotDetailInfoMap.get("assuAmount")));
				repeatAllotBillObj.getDynamicObjectCollection("entryentity").add(costAllotBillEntryObj);
			}
		}
		Collection<DynamicObject> costAllotBillColl = billNoRefCostBillObjMap.values();
		sortAllotBillColl(costAllotBillColl);
		//写扩展自定义插件
		ICostAllotBillService extService = new CostAllotBillExtService();
		CostAllotBillArgs args = new CostAllotBillArgs(costAllotBillColl.stream().collect(Collectors.toList()));
		HRPluginProxy<ICostAllotBillService> hrPluginProxy = HRPlugInProxyFactory.create(extService,
				ICostAllotBillService.class, "kd.sdk.swc.pcs.service.api.ICostAllotBillService#setCostAllotBillFields", null);
		hrPluginProxy.callReplaceIfPresent(proxy -> {
			proxy.setCostAllotBillFields(args);
			return null;
		});
		
		SWCDataServiceHelper allotBillService = new SWCDataServiceHelper("pcs_allotbill");
		// save returns the saved bills as an Object array, which buildAllotBillNew reads for ids
		// and setAllotBillId reads for bill numbers.
		return allotBillService.save(costAllotBillColl.toArray(new DynamicObject[0]));
	}

	/**
	 * 保存分摊明细
	 *
	 * @param costAllotDetailArr 当前查询得到的分摊明细记录
	 * @param allotbillObjArr    保存后分摊单的对象数组
	 */
	private void doSave(DynamicObject[] costAllotDetailArr, Object[] allotbillObjArr) {
		SWCDataServiceHelper allotDetailService = new SWCDataServiceHelper("pcs_allotdetail");
		// Bill ids must be set before the save so each detail is written with its link to the
		// saved bill.
		setAllotBillId(costAllotDetailArr, allotbillObjArr);
		allotDetailService.save(costAllotDetailArr);
	}

	/**
	 * 对分摊单分录的核算项目进行升序排序
	 *
	 * @param costAllotBillColl 分摊单列表
	 */
	private void sortAllotBillColl(Collection<DynamicObject> costAllotBillColl) {
		for (DynamicObject costAllotBill : costAllotBillColl) {
			sortItemName(costAllotBill.getDynamicObjectCollection("entryentity"));
		}
	}

	/**
	 * sortItemName(按核算项目id对分摊单分录升序排序)
	 */
	private void sortItemName(DynamicObjectCollection allotBillEntry) {
		// Sorts the entry collection in place by ascending cost item id. The list sort is stable,
		// so entries with equal ids keep the order they were added in, and each comparison is
		// logged.
		Collections.sort(allotBillEntry, new Comparator<DynamicObject>() {
			@Override
			public int compare(DynamicObject o1, DynamicObject o2) {
				LOGGER.info("CostBuildAllotBillService sortItemName costitem1={},costitem2={}", o1.getLong("costitem"),
						o2.getLong("costitem"));
				return Long.compare(o1.getLong("costitem"), o2.getLong("costitem"));
			}
		});
	}

	/**
	 * 拼接分摊明细id分摊单id
	 *
	 * @param costAllotDetailArr 当前查询得到的分摊明细记录
	 * @param allotbillObjArr    保存后分摊单的对象数组
	 */
	private void setAllotBillId(DynamicObject[] costAllotDetailArr, Object[] allotbillObjArr) {
		// Bill numbers come from the saved objects, so a detail whose allotbillno matches none of
		// them gets a null bill id.
		Map<String, Long> billNoRefbillIdMap = new HashMap<>(allotbillObjArr.length);
		// 按分摊单号存储分摊单id
		for (Object obj : allotbillObjArr) {
			if (obj instanceof DynamicObject) {
				DynamicObject allotbillObj = (DynamicObject) obj;
				String billNo = allotbillObj.getString("billno");
				Long billId = allotbillObj.getLong("id");
				billNoRefbillIdMap.put(billNo, billId);
			}
		}

		// 拼接分摊明细id分摊单id
		for (DynamicObject costAllotDetail : costAllotDetailArr) {
			// 分摊单号
			String allotbillNo = costAllotDetail.getString("allotbillno");
			// 分摊单Id
			Long allotBillId = billNoRefbillIdMap.get(allotbillNo);
			costAllotDetail.set("allotbill", allotBillId);
		}
	}

	/**
	 * 生成分摊单分录
	 *
	 * @param mergedAllotDetailInfoMap 合并分摊明细数据集
	 * @return 分摊单分录
	 */
	private DynamicObject generateCostAllotBillEntryObj(Map<String, Object> mergedAllotDetailInfoMap) {
		// Creates an empty entryentity row of pcs_allotbill and copies the merged values into it;
		// assuamount is the sum accumulated in doBuildAllotBill.
		SWCDataServiceHelper allotBillService = new SWCDataServiceHelper("pcs_allotbill");
		DynamicObject costAllotBillEntryObj = allotBillService.generateEmptyEntryDynamicObject("entryentity");
		costAllotBillEntryObj.set("costitem", mergedAllotDetailInfoMap.get("costItemId"));
		costAllotBillEntryObj.set("costsetupconst", mergedAllotDetailInfoMap.get("costSetupConstId"));
		costAllotBillEntryObj.set("costsetupconstval", mergedAllotDetailInfoMap.get("costSetupConstVal"));
		costAllotBillEntryObj.set("assuamount", mergedAllotDetailInfoMap.get("assuAmount"));
		costAllotBillEntryObj.set("startdate", mergedAllotDetailInfoMap.get("startDate"));
		costAllotBillEntryObj.set("enddate", mergedAllotDetailInfoMap.get("endDate"));
		costAllotBillEntryObj.set("paydate", mergedAllotDetailInfoMap.get("payDate"));
		return costAllotBillEntryObj;
	}

	/**
	 * 为每个维值生成相应的分摊单
	 *
	 * @return 分摊单
	 */
	public DynamicObject createCostAllotBillObj(Long costAdaptionId) {
		SWCDataServiceHelper allotBillService = new SWCDataServiceHelper("pcs_allotbill");
		DynamicObject allotBillDyobj = allotBillService.generateEmptyDynamicObject();
		// The adapter is queried again for each new bill to read its currency.
		DynamicObject costAdapterObj = CostAllotBillHelper.queryAdapterObj(costAdaptionId);
		long currencyId = costAdapterObj.getLong("currency.id");
		allotBillDyobj.set("createtime", new Date());
		allotBillDyobj.set("creator", RequestContext.get().getCurrUserId());
		allotBillDyobj.set("billstatus", "A");// 创建状态
		allotBillDyobj.set("finaccountstatus", "F");// 分摊状态
		allotBillDyobj.set("financingstatus", "A");// 核算表状态
		allotBillDyobj.set("costadapter", costAdaptionId);// 成本适配id
		allotBillDyobj.set("assucurrency", currencyId);
		allotBillDyobj.set("org", orgId);
		// The barcode comes from the number generator, keyed by the current time and the FTFP tag.
		String barcode = SWCNumberGenerater.getInstance().generaterNextNumber(new Date(), "FTFP");
		allotBillDyobj.set("barcode", barcode);
		// The bill number is the grouping key in saveAllotBills, so each created bill needs a
		// distinct number.
		String billNo = CodeRuleServiceHelper.getNumber("pcs_allotbill", allotBillDyobj, null);
		allotBillDyobj.set("billno", billNo);
		return allotBillDyobj;
	}

	/**
	 * 得到分摊单的唯一key:这个key值跟对应的分摊明细拆分维度值唯一对应
	 *
	 * @param costAllot                  分摊明细
	 * @param dimensionIdRefStoragesetMap 维度id对应存储字段map[key:维度id,value:维度存储字段]
	 * @param splitDimensionIdList       拆分维度id集合
	 * @return splitKey
	 */
	public String getSplitKey(DynamicObject costAllot, Map<Long, String> dimensionIdRefStoragesetMap,
			List<Long> splitDimensionIdList) {
		// For each split dimension that has a storage field, appends that value of
		// costsetupconst.segment plus the field suffix, followed by an underscore; dimensions
		// without a storage field add nothing. Example: values A and B give A_B_. If no dimension
		// has a storage field, every detail gets the empty key and so shares one bill.
		StringBuilder stringBuilder = new StringBuilder();
		for (Long splitDimensionId : splitDimensionIdList) {
			// 维度
			String storagesetNumber = dimensionIdRefStoragesetMap.get(splitDimensionId);
			if (SWCStringUtils.isNotEmpty(storagesetNumber)) {
				String dimensionVal = costAllot.getString("costsetupconst.segment" + storagesetNumber);
				stringBuilder.append(dimensionVal).append('_');
			}
		}
		return stringBuilder.toString();
	}
}
