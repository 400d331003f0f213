/*
 * Exports cost configuration records shown in a list view to Excel, building one workbook per cost
 * adapter. doExport uses the selected rows, with duplicate ids removed, or, when nothing is
 * selected, every record that matches the list's filters. It opens a modal progress form on the
 * calling thread and then does the work on a one-off async thread. That thread submits paged query
 * tasks to a pool, merges their results by cost adapter id, builds a workbook for each adapter,
 * and passes the workbooks and adapter names to CostExportCommonHelper. The costAdaptionNameMap
 * field is assigned during the merge step and read afterwards by the file writer, so those two
 * calls must stay in that order. Each workbook's rows are built from the record's fixed columns,
 * any columns added by an extension, and one row per entry line with segment dimension values
 * resolved.
 */
package kd.swc.pcs.business.costcfg.service;

import com.google.common.collect.ImmutableList;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.pcs.business.extpoint.costcfg.ICostCfgExportExtService;
import kd.sdk.swc.pcs.common.events.CostCfgEvent;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcfg.CostCfgExportExtService;
import kd.swc.pcs.business.costcfg.CostCfgExportHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;
import kd.swc.pcs.business.costcommon.CostExportCommonHelper;
import kd.swc.pcs.business.costthread.CostCfgExportThread;
import kd.swc.pcs.common.constants.CostExportConstants;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Keeps per-export state in costAdaptionNameMap. executeExportData replaces this map on every
 * export, and the async file writer reads it after the workbooks are built.
 */
public class CostCfgExportService {

    /**
     * Resource project name passed to every ResManager.loadKDString call here, so that localized
     * tip, title and sheet texts resolve from the same bundle.
     */
    public static final String SWC_PCS_BUSINESS = "swc-pcs-business";
    protected static final Log logger = LogFactory.getLog(CostCfgExportService.class);

    /**
     * Maps a cost adapter id to "formName_adapterName". It stays empty until executeExportData
     * assigns the result of queryAdapterNameMap, and only adapters that have exported rows appear
     * in it.
     */
    private Map<Long, String> costAdaptionNameMap = new HashMap<>();

    /**
     * Entry point. The view must be a list view because it is cast to IListView here and to
     * ListView later. The two branches differ only in how ids and filters are gathered.
     */
    public void doExport(IFormView view) {
        IListView listView = (IListView) view;
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        // 未选中数据时导出全部
        if (selectedRows.isEmpty()) {
            doExportAll(view);
        } else {
            // 选中的Id
            List<Long> selectIdList = new ArrayList<>(10);
            // contains keeps the first occurrence of each key in selection order, so a row
            // selected twice is exported once. The cast assumes primary keys are Long values.
            for (ListSelectedRow row : selectedRows) {
                Long primaryKeyValue = (Long) row.getPrimaryKeyValue();
                if (!selectIdList.contains(primaryKeyValue)) {
                    selectIdList.add(primaryKeyValue);
                }
            }
            doExportSelectedById(selectIdList, view);
        }
    }

    /**
     * 导出选中的数据
     *
     * @param selectIdList
     * @param view
     */
    private void doExportSelectedById(List<Long> selectIdList, IFormView view) {
        // The progress form is opened with the count of distinct selected ids before any
        // background work starts, so the user sees it immediately.
        logger.info("CostCfgExportService doExportSelected 6-1");
        openExportProgressBar(selectIdList.size(), view);
        execute(selectIdList, view);
    }

    /**
     * 线程导出选中的数据
     *
     * @param selectIdList
     * @param view
     */
    private void execute(List<Long> selectIdList, IFormView view) {
        logger.info("CostCfgExportService execute export data 1");
        // RequestContext is bound to the calling thread, so it is captured here and re-established
        // with copyAndSet inside the pool thread before any query or permission call runs.
        RequestContext ctx = RequestContext.get();
        // executeOnce returns at once, so doExportSelectedById finishes before the workbooks
        // exist. Everything after this point, including the file write, happens on the pool
        // thread.
        ThreadPools.executeOnce("EXPORT_COST_CFG_EXCEL_POOL_ASYNC", () -> {
            RequestContext.copyAndSet(ctx);
            Map<Long, SXSSFWorkbook> workBookMap = doExportSelected(selectIdList, view);
            // Uses the same helper and the same "1" argument as the export-all path, so both paths
            // produce their output the same way.
            CostExportCommonHelper.writeWorkBookToFile(workBookMap, view, costAdaptionNameMap, "1");
        });
    }


    /**
     * 导出选中的成本设置
     *
     * @param selectIdList 选中的Id集合
     * @param view         页面
     * @return 成本适配器Id-workbook
     */
    private Map<Long, SXSSFWorkbook> doExportSelected(List<Long> selectIdList, IFormView view) {
        logger.info("CostCfgExportService doExportSelected 6-1");
        String billFormId = getBillFormId(view);

        // 获取有权限的组织下的参数设置
        List<QFilter> filters = new ArrayList<>(10);
        // If the permission result is null or grants all orgs, no org filter is added. Otherwise
        // createorg is limited to the permitted orgs; for example, permitted orgs [100, 200] give
        // the filter createorg in (100, 200).
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("1ANC8T4UC434", billFormId);
        if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
            List<Long> hasPermOrgList = hasPermOrgResult.getHasPermOrgs();
            filters.add(new QFilter("createorg", "in", hasPermOrgList));
            logger.info("CostCfgExportService doExportSelected hasPermOrgList: {}", hasPermOrgList);
        }

        // The tasks are already running in the query pool when this returns, and executeExportData
        // blocks until each one finishes.
        List<FutureTask<Map<Long, List<DynamicObject>>>> taskList = getSelectExportDataFutureTask(selectIdList, billFormId, filters);
        return executeExportData(view, taskList);
    }


    /**
     * 导出全部的参数设置
     */
    private void doExportAll(IFormView view) {
        logger.info("CostCfgExportService doExportAll 6-1");
        String billFormId = getBillFormId(view);
        // The source type id is derived from the list's form id and limits the count to
        // configurations of this list's type.
        Long sourceTypeId = CostCommonHelper.getCostCfgTypeIdByFormId(billFormId);

        // 筛选过滤条件
        List<QFilter> allFilterList = getAllFilterList(view, billFormId);

        // 获取总数据条数
        int totalSize = CostCfgExportHelper.getExportTotalSize(billFormId, sourceTypeId, allFilterList);

        // With nothing to export, a tip is shown and neither the progress form nor the async
        // thread is started.
        if (totalSize == 0) {
            view.showTipNotification(ResManager.loadKDString("暂无导出数据。", "CostAllotBillExportService_12", SWC_PCS_BUSINESS));
            return;
        }
        // 打开进度条
        openExportProgressBar(totalSize, view);

        // Captured on the UI thread for the same reason as in execute: the async lambda must
        // restore it before querying.
        RequestContext ctx = RequestContext.get();
        ThreadPools.executeOnce("EXPORT_ALL_COST_CFG_POOL_ASYNC", () -> {
            RequestContext.copyAndSet(ctx);
            // Page tasks are created inside the async thread after copyAndSet, so the
            // RequestContext.get() call in getAllExportDataFutureTask sees the restored context.
            List<FutureTask<Map<Long, List<DynamicObject>>>> taskList = getAllExportDataFutureTask(totalSize, billFormId, allFilterList);
            Map<Long, SXSSFWorkbook> workBookMap = executeExportData(view, taskList);
            // 写文件并下载，并修改导出状态
            CostExportCommonHelper.writeWorkBookToFile(workBookMap, view, costAdaptionNameMap, "1");
        });
    }


    /**
     * Builds the filter list used both for the total count and for every page task, so the count
     * and the pages see the same records. It contains the source type, current version, data-rule
     * permission filters and the list's own general filter.
     */
    private List<QFilter> getAllFilterList(IFormView view, String billFormId) {
        List<QFilter> allFilter = new ArrayList<>(10);

        // 添加来源参数
        List<QFilter> otherQFilters = addOtherFilter(billFormId);
        if (CollectionUtils.isNotEmpty(otherQFilters)) {
            allFilter.addAll(otherQFilters);
        }

        // 获取列表筛选
        BillList billList = (BillList) view.getControl("billlistap");
        // generalFilterParameter reflects the filter currently applied on the list control
        // "billlistap", so export-all honours what the user has filtered on screen.
        List<QFilter> filters = billList.generalFilterParameter().getQFilters();
        if (CollectionUtils.isNotEmpty(filters)) {
            allFilter.addAll(filters);
        }
        return allFilter;
    }

    private List<QFilter> addOtherFilter(String billFormId) {
        List<QFilter> filterList = new ArrayList<>(10);
        // 过滤掉当前所在列表的参数类型，按来源类型和是否当前版本进行过滤
        Long sourceTypeId = CostCommonHelper.getCostCfgTypeIdByFormId(billFormId);
        // Limits results to configurations whose source type matches this list's form.
        QFilter sourceTypeQFilter = new QFilter("sourcetype.id", "=", sourceTypeId);
        filterList.add(sourceTypeQFilter);

        // Only records flagged as the current version are exported, so historical versions are
        // left out.
        QFilter isCurrentVersionQFilter = new QFilter("iscurrentversion", "=", "1");
        filterList.add(isCurrentVersionQFilter);

        // 权限拦截
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("1ANC8T4UC434", billFormId, "47150e89000000ac");
        if (authorizedDataRuleQFilter != null) {
            filterList.addAll(authorizedDataRuleQFilter);
        }
        return filterList;
    }


    /**
     * 获取当前单据的formId
     *
     * @param view
     * @return
     */
    private String getBillFormId(IFormView view) {
        // The cast to ListView is a precondition shared by every method that takes the view.
        ListView listView = (ListView) view;
        return listView.getBillFormId();
    }

    /**
     * 获取当前单据的formName
     *
     * @param view
     * @return
     */
    private String getBillFormName(IFormView view) {
        ListView listView = (ListView) view;
        // The list caption is used as the form name in sheet file names, as the "formName_" prefix
        // built in queryAdapterNameMap.
        return listView.getFormShowParameter().getCaption();
    }


    /**
     * 打开导出进度条
     *
     * @param totalSize
     * @param view
     */
    private void openExportProgressBar(int totalSize, IFormView view) {
        // 更新进度条的值
        updateProgress(totalSize, view);
        // 打开进度条界面
        FormShowParameter para = new FormShowParameter();
        para.setFormId("pcs_costcommonprogress");
        para.getOpenStyle().setShowType(ShowType.Modal);
        // 设置Caption
        IListView listView = (IListView) view;
        String costCfgName = listView.getFormShowParameter().getCaption();
        // The {0} placeholder is filled with the list caption. For example, a caption "X" gives a
        // title of "X" followed by the localized export-progress text.
        para.setCustomParam("title", ResManager.loadKDString("{0}导出进度", "CostCfgExportService_40", SWC_PCS_BUSINESS, costCfgName));
        String pageId = view.getPageId();
        para.setCustomParam("pageId", pageId);
        view.showForm(para);
    }

    /**
     * Seeds the "progress" cache entry: a size of zero or less is stored as the hundred constant,
     * and any positive size starts at the zero constant. saveChanges is needed for the cached
     * value to be stored.
     */
    private void updateProgress(int totalSize, IFormView view) {
        SWCPageCache pageCache = new SWCPageCache(view);
        if (totalSize <= 0) {
            pageCache.put("progress", CostExportConstants.DOUBLE_HUNDRED);
        } else {
            pageCache.put("progress", CostExportConstants.DOUBLE_ZERO);
        }
        pageCache.saveChanges();
    }

    /**
     * 执行线程获取参数设置数据，执行导出操作。
     *
     * @param view
     * @param taskList
     * @return
     */
    private Map<Long, SXSSFWorkbook> executeExportData(IFormView view, List<FutureTask<Map<Long, List<DynamicObject>>>> taskList) {
        logger.info("CostCfgExportService executeExportData begin 6-3");
        // 汇总导出结果集(key-costAdaptionId, value-costCfgList)
        Map<Long, List<DynamicObject>> allResultMap = new HashMap<>(16);
        // Tasks are awaited in submission order. A task that fails or is interrupted is logged and
        // its page is skipped, so the export continues with the remaining pages.
        for (FutureTask<Map<Long, List<DynamicObject>>> task : taskList) {
            try {
                Map<Long, List<DynamicObject>> pageResultMap = task.get();
                // Merges pages by adapter id. For example, page 1 {7: [a]} and page 2 {7: [b], 9:
                // [c]} give {7: [a, b], 9: [c]}.
                pageResultMap.forEach((costAdapterId, costCfgList) -> allResultMap.computeIfAbsent(costAdapterId, key -> new ArrayList<>(10)).addAll(costCfgList));
            } catch (InterruptedException | ExecutionException e) {
                logger.error("doExportSelected Exception", e);
            }
        }
        String billFormName = getBillFormName(view);
        // Names are queried only for adapters that actually have rows. The field is replaced, not
        // merged, so names from an earlier export on this instance are dropped.
        costAdaptionNameMap = queryAdapterNameMap(new ArrayList<>(allResultMap.keySet()), billFormName);
        // 导出结果处理(key-costAdaptionId, value-workbook)
        logger.info("CostAllotBillExportService doExportSelected 3");
        String billFormId = getBillFormId(view);
        return batchCreateWorkbook(billFormId, allResultMap);
    }

    /**
     * 根据成本适配器的Id获取成本适配器的名称。 返回key-成本适配器的Id，value-单据名称_成本适配器名称
     *
     * @param costAdaptionIds
     * @param billFormName
     * @return
     */
    private Map<Long, String> queryAdapterNameMap(List<Long> costAdaptionIds, String billFormName) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("lcs_costadaption");
        QFilter idFilter = new QFilter("id", "in", costAdaptionIds);
        DynamicObject[] costAdaptionArr = serviceHelper.query("id,number,name", new QFilter[]{idFilter});

        // Sized to the query result, since the map gets one entry per returned adapter.
        Map<Long, String> costAdaptionIdAndNameMap = new HashMap<>(costAdaptionArr.length);
        for (int i = 0; i < costAdaptionArr.length; i++) {
            DynamicObject costAdaptionDy = costAdaptionArr[i];
            String costAdapterName = costAdaptionDy.getString("name");
            long costAdaptionDyId = costAdaptionDy.getLong("id");
            costAdaptionIdAndNameMap.put(costAdaptionDyId, billFormName + '_' + costAdapterName);
        }

        return costAdaptionIdAndNameMap;
    }

    /**
     * 导出数据批量循环写入到workbook中
     *
     * @param billFormId
     * @param allResultMap Key-costAdaptionId,value-List<costCfgDy>
     * @return
     */
    private Map<Long, SXSSFWorkbook> batchCreateWorkbook(String billFormId, Map<Long, List<DynamicObject>> allResultMap) {
        Map<Long, SXSSFWorkbook> workBookMap = new LinkedHashMap<>(allResultMap.size());
        Iterator<Map.Entry<Long, List<DynamicObject>>> iterator = allResultMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, List<DynamicObject>> next = iterator.next();
            List<DynamicObject> resultList = next.getValue();
            // 成本适配器Id
            Long costAdapterId = next.getKey();
            // 创建Sheet并向Sheet中写入数据
            SXSSFWorkbook workbook = createSheetAndWriteData(billFormId, resultList, costAdapterId);
            // 成本适配器Id-workbook
            workBookMap.put(costAdapterId, workbook);
        }
        logger.info("CostCfgExportService manageSelected 6-7");
        return workBookMap;
    }

    /**
     * 创建sheet并写入数据
     *
     * @param billFormId
     * @param allData
     * @param costAdapterId
     * @return
     */
    private SXSSFWorkbook createSheetAndWriteData(String billFormId, List<DynamicObject> allData, Long costAdapterId) {

        Map<String, String> costCfgHeaders = CostCfgExportHelper.getExportColumnMap(billFormId, costAdapterId);
        // A copy is given to the event so the extension can edit it. The untouched costCfgHeaders
        // is still needed below to tell which keys the extension added.
        LinkedHashMap<String, String> costCfgLinkHeaders = new LinkedHashMap<>(costCfgHeaders);
        ICostCfgExportExtService extService = new CostCfgExportExtService();
        CostCfgEvent event = new CostCfgEvent(billFormId, allData, costCfgLinkHeaders);
        // The event is passed to the ICostCfgExportExtService extension point. Afterwards the
        // event's headers and base data export types are read back, so any changes the extension
        // made take effect.
        HRPluginProxy<ICostCfgExportExtService> hrPluginProxy = HRPlugInProxyFactory.create(extService,
                ICostCfgExportExtService.class, "kd.sdk.swc.pcs.business.extpoint.costcfg.ICostCfgExportExtService#setCostCfgExportFieldAndValue",null);
        hrPluginProxy.callReplaceIfPresent(proxy ->{
            proxy.setCostCfgExportFieldAndValue(event);
            return null;
        });
        // Collects the keys in the event's headers that are missing from the helper's headers. For
        // example, original {a, b} and event {a, b, c} give [c], and the event's map then becomes
        // the sheet header. If the event's headers are empty, the original headers are kept and no
        // keys are added.
        List<String> newAddKeyList = new ArrayList<>(10);
        LinkedHashMap<String, String> newCostCfgHeaders = event.getCostCfgHeaders();
        if(!SWCObjectUtils.isEmpty(newCostCfgHeaders)){
            Iterator<Map.Entry<String, String>> iterator = newCostCfgHeaders.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry<String, String> next = iterator.next();
                String key = next.getKey();
                if(!costCfgHeaders.containsKey(key)){
                    newAddKeyList.add(key);
                }
            }
            costCfgHeaders = newCostCfgHeaders;
        }
        // Per-key export choice for added base data fields. It is read in putNewAddKeyValue, where
        // an empty map means numbers are exported.
        Map<String, String> baseDataExportType = event.getBaseDataExportType();
        //1.Sheet创建
        SXSSFWorkbook wb = new SXSSFWorkbook(CostExportConstants.ROW_ACCESS_WINDOWS_SIZE);
        String costCfgSheetName = ResManager.loadKDString("成本设置", "CostCfgExportService_18", SWC_PCS_BUSINESS);
        SXSSFSheet costCfgSheet = createCostCfgSheet(wb, costCfgHeaders, costCfgSheetName, billFormId, costAdapterId);

        //3.生成导出数据
        logger.info("CostCfgExportService manageSelected 6-5");
        // Validation starts at row index 1 and data rows at index 2. These offsets have to match
        // the header layout written in createCostCfgSheet.
        List<Map<String, String>> headList = CostExportCommonHelper.headMapToListMap(costCfgHeaders);
        CostExportCommonHelper.createValidation(costCfgSheet, 1, headList, billFormId);

        // 引用成本要素和成本属性的会用到维度字段，需要查询维度取值源
        List<Long> costSegmentIds = new ArrayList<>(10);
        // Segment store ids are gathered from every record first, so getCostSegmentMap can load
        // all segments in a single lookup instead of one per record.
        for (DynamicObject costCfgDy : allData) {
            // 引用成本要素的参数
            getSegmentIdFromCostCfg(costSegmentIds, costCfgDy);
            // 引用成本属性的参数
            getSegmentIdFromCostCfgType(costSegmentIds, costCfgDy);
        }

        Map<Long, DynamicObject> costSegmentIdMap = CostCfgExportHelper.getCostSegmentMap(costSegmentIds);

        // 参数列表包括固定列数据、参数对应的下拉列表数据
        List<Map<String, Object>> costCfgList = new ArrayList<>(10);
        logger.info("CostCfgExportService manageSelected 6-6");
        // Fills costCfgList with one map per entry line across all records, ready for
        // write2ExportContent to write in header order.
        convertColumnValue(costCfgList, allData, costSegmentIdMap, costAdapterId, billFormId, newAddKeyList, baseDataExportType);
        CostExportCommonHelper.write2ExportContent(costCfgSheet, 2, costCfgList, costCfgHeaders);
        return wb;
    }

    /**
     * 引用成本要素的参数，获取维度字段信息
     *
     * @param costSegmentIds
     * @param costCfgDy
     */
    private void getSegmentIdFromCostCfg(List<Long> costSegmentIds, DynamicObject costCfgDy) {
        // Reads costcfgentryentity for every record without checking whether the record's type has
        // that property.
        getSegmentIdListByType(costSegmentIds, costCfgDy, "costcfgentryentity", "costsegstore.id");
    }

    /**
     * 引用成本属性的参数，获取维度字段信息
     *
     * @param costSegmentIds
     * @param costCfgDy
     */
    private void getSegmentIdFromCostCfgType(List<Long> costSegmentIds, DynamicObject costCfgDy) {
        // Only pcs_costitemcfg and pcs_costdeptcfg records are read for costcfgtypeentryentity
        // here.
        String billName = costCfgDy.getDataEntityType().getName();
        // 有成本属性的参数类型
        if ("pcs_costitemcfg".equals(billName) || "pcs_costdeptcfg".equals(billName)) {
            getSegmentIdListByType(costSegmentIds, costCfgDy, "costcfgtypeentryentity", "costtypesegstore.id");
        }
    }

    /**
     * 按分录获取维度字段信息
     *
     * @param costSegmentIds
     * @param costCfgDy
     * @param entityKey
     * @param idKey
     */
    private void getSegmentIdListByType(List<Long> costSegmentIds, DynamicObject costCfgDy, String entityKey, String idKey) {
        // Adds one segment store id per entry line, in entry order, and keeps duplicates.
        DynamicObjectCollection entryEntityDys = costCfgDy.getDynamicObjectCollection(entityKey);
        for (DynamicObject entryEntityDy : entryEntityDys) {
            long segStoreId = entryEntityDy.getLong(idKey);
            costSegmentIds.add(segStoreId);
        }
    }

    /**
     * 创建sheet并设置sheet头部
     *
     * @param wb            工作簿
     * @param costCfgHeaders    表头
     * @param sheetName     sheet名称
     * @param billFormId    单据formId
     * @param costAdapterId 成本适配器
     * @return 结果
     */
    private SXSSFSheet createCostCfgSheet(SXSSFWorkbook wb, Map<String, String> costCfgHeaders, String sheetName, String billFormId, Long costAdapterId) {
        SXSSFSheet sheet = wb.createSheet(sheetName);
        // In Apache POI, a window of -1 keeps every row of this sheet in memory instead of
        // flushing it. This overrides the workbook-wide window for this sheet, so rows written
        // earlier stay accessible.
        sheet.setRandomAccessWindowSize(-1);
        CostExportCommonHelper.write2ExportCostCfgHead(sheet, costCfgHeaders, billFormId, costAdapterId);
        return sheet;
    }

    /**
     * 参数设置导出字段转换，为固定字段和下拉列表字段。
     *
     * @param costCfgList
     * @param coll
     * @param costSegmentIdMap
     * @param costAdapterId
     * @param billFormId
     */
    private void convertColumnValue(List<Map<String, Object>> costCfgList, List<DynamicObject> coll, Map<Long, DynamicObject> costSegmentIdMap, Long costAdapterId, String billFormId, List<String> newAddKeyList, Map<String, String> baseDataExportType) {
        logger.info("convertColumnValue begin");
        // 获取成本核算体系
        Long costStruId = CostCfgExportHelper.queryCostStruByAdapter(costAdapterId);

        // 获取维度信息
        Map<String, DynamicObject> segmentAndDimNameMap = CostCommonHelper.queryCostStruSegmentMap(costStruId, billFormId);

        // 成本要素和成本属性的值
        Map<String, Map<Long, DynamicObject>> segmentValMap = queryCostSegmentVal(coll, costSegmentIdMap, segmentAndDimNameMap);

        // A record only produces rows through its entry lines. A record with no entries in either
        // collection therefore adds no row, and a record's cost-type rows follow its cost-element
        // rows.
        for (int i = 0; i < coll.size(); i++) {
            DynamicObject costCfgDy = coll.get(i);
            String billName = costCfgDy.getDataEntityType().getName();
            logger.info("convertColumnValue costCfgDyType ：{}", billName);
            // 固定列参数值
            Map<String, Object> valueMap = packageFixColumnValue(costCfgDy);
            // Added keys are read from the header record into valueMap, so every row of that
            // record carries them unless an entry's own value for the same key replaces them
            // later.
            if(CollectionUtils.isNotEmpty(newAddKeyList)){
                DataEntityPropertyCollection properties = costCfgDy.getDataEntityType().getProperties();
                // 对新增的字段须特殊处理
                putNewAddKeyValue(costCfgDy, newAddKeyList, properties, valueMap, baseDataExportType);
            }
            // 成本要素entry（引用成本要素）
            packageCostCfgEntryValue(costCfgList, costSegmentIdMap, valueMap, costCfgDy, segmentAndDimNameMap, segmentValMap, newAddKeyList,baseDataExportType);
            // 成本要素entry（引用成本属性）
            packageCostCfgTypeEntryValue(costCfgList, costSegmentIdMap, valueMap, costCfgDy, segmentAndDimNameMap, segmentValMap,newAddKeyList,baseDataExportType);
        }
        logger.info("convertColumnValue end");
    }


    /**
     * 成本要素和成本属性的值
     *
     * @param coll
     * @param costSegmentIdMap
     * @param segmentAndDimNameMap
     * @return
     */
    private Map<String, Map<Long, DynamicObject>> queryCostSegmentVal(List<DynamicObject> coll, Map<Long, DynamicObject> costSegmentIdMap, Map<String, DynamicObject> segmentAndDimNameMap) {
        Map<String, Map<Long, DynamicObject>> segmentValMap = new HashMap<>(16);
        Map<String, List<Long>> entityIdsMap = new HashMap<>(16);
        for (int i = 0; i < coll.size(); i++) {
            DynamicObject costCfgDy = coll.get(i);
            collectDataId(costSegmentIdMap, segmentAndDimNameMap, entityIdsMap, costCfgDy, "costcfgentryentity", "costsegstore.id");
            collectDataId(costSegmentIdMap, segmentAndDimNameMap, entityIdsMap, costCfgDy, "costcfgtypeentryentity", "costtypesegstore.id");
        }
        for (Map.Entry<String, List<Long>> entry : entityIdsMap.entrySet()) {
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entry.getKey());
            DynamicObject[] dataDyArr = serviceHelper.query(entry.getValue().toArray());
            // The merge function keeps the first object when an id repeats, so duplicate ids in
            // the collected list cannot make toMap throw.
            Map<Long, DynamicObject> dataMap = Arrays.stream(dataDyArr).collect(
                    Collectors.toMap(dy -> dy.getLong("id"),
                            dy -> dy,
                            (v1, v2) -> v1));
            segmentValMap.put(entry.getKey(), dataMap);
        }
        return segmentValMap;
    }

    /**
     * Unlike getSegmentIdListByType, this checks that the entry property exists, so records
     * without cost-type entries are skipped rather than read.
     */
    private void collectDataId(Map<Long, DynamicObject> costSegmentIdMap,
                               Map<String, DynamicObject> segmentAndDimNameMap,
                               Map<String, List<Long>> entityIdsMap,
                               DynamicObject costCfgDy,
                               String entityKey,
                               String costsegstoreKey) {
        if (!costCfgDy.getDataEntityType().getProperties().containsKey(entityKey)) {
            return;
        }
        DynamicObjectCollection entryEntityDys = costCfgDy.getDynamicObjectCollection(entityKey);
        for (DynamicObject dynamicObject : entryEntityDys) {
            long costSegmentId = dynamicObject.getLong(costsegstoreKey);
            DynamicObject costSegmentDy = costSegmentIdMap.get(costSegmentId);
            // Entries whose segment store is not in the preloaded map contribute no ids.
            if (costSegmentDy == null) {
                continue;
            }
            Iterator<Map.Entry<String, DynamicObject>> iterator = segmentAndDimNameMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, DynamicObject> next = iterator.next();
                // 维度序号
                String index = next.getKey();
                // 成本维度
                DynamicObject dimensionDy = next.getValue();
                String propertyName = "segment" + index;
                String segmentResult = costSegmentDy.getString(propertyName);
                // Only values containing "||" reference data, and the part before the first "||"
                // is taken as the id. Long.parseLong throws if that part is not numeric. Plain
                // values are left for setEntryValue to write as they are.
                if (segmentResult != null && segmentResult.contains("||")) {
                    String dataId = segmentResult.substring(0, segmentResult.indexOf("||"));
                    String valuesource = dimensionDy.getString("costdimension.valuesource.number");
                    // A dimension without a value source collects nothing, so later it has no
                    // entry in segmentValMap and its referenced values are not resolved.
                    if (SWCStringUtils.isEmpty(valuesource)) {
                        continue;
                    }
                    List<Long> dataIds = entityIdsMap.get(valuesource);
                    if (dataIds == null) {
                        dataIds = new ArrayList<>(10);
                        entityIdsMap.put(valuesource, dataIds);
                    }
                    dataIds.add(Long.parseLong(dataId));
                }
            }
        }
    }


    /**
     * 成本要素entry（引用成本要素）数据封装
     *
     * @param costCfgEntryList
     * @param costSegmentIdMap
     * @param valueMap
     * @param costCfgDy
     * @param segmentAndDimNameMap
     * @param segmentValMap
     */
    private void packageCostCfgEntryValue(List<Map<String, Object>> costCfgEntryList,
                                          Map<Long, DynamicObject> costSegmentIdMap,
                                          Map<String, Object> valueMap,
                                          DynamicObject costCfgDy,
                                          Map<String, DynamicObject> segmentAndDimNameMap,
                                          Map<String, Map<Long, DynamicObject>> segmentValMap,
                                          List<String> newAddKeyList, Map<String, String> baseDataExportType) {
        // The "costCfg" marker makes packageDataByType read costcfgentryentity, costsegstore and
        // calcostproportion.
        packageDataByType(costCfgEntryList, costSegmentIdMap, valueMap, costCfgDy, segmentAndDimNameMap, "costCfg", segmentValMap, newAddKeyList,baseDataExportType);
    }

    /**
     * 成本要素entry（引用成本属性）数据封装
     *
     * @param costCfgEntryList
     * @param costSegmentIdMap
     * @param valueMap
     * @param costCfgDy
     * @param segmentAndDimNameMap
     * @param segmentValMap
     */
    private void packageCostCfgTypeEntryValue(List<Map<String, Object>> costCfgEntryList,
                                              Map<Long, DynamicObject> costSegmentIdMap,
                                              Map<String, Object> valueMap,
                                              DynamicObject costCfgDy,
                                              Map<String, DynamicObject> segmentAndDimNameMap,
                                              Map<String, Map<Long, DynamicObject>> segmentValMap,
                                              List<String> newAddKeyList, Map<String, String> baseDataExportType) {
        String billName = costCfgDy.getDataEntityType().getName();
        // The cost-type rows are built only for these two bill types, which matches the check in
        // getSegmentIdFromCostCfgType.
        if ("pcs_costitemcfg".equals(billName) || "pcs_costdeptcfg".equals(billName)) {
            packageDataByType(costCfgEntryList, costSegmentIdMap, valueMap, costCfgDy, segmentAndDimNameMap, "costCfgType", segmentValMap, newAddKeyList,baseDataExportType);
        }
    }


    /**
     * Emits one row per entry line of the chosen collection. Each row holds the record's fixed
     * values, a type label, the proportion, the segment columns and any added keys.
     */
    private void packageDataByType(List<Map<String, Object>> costCfgEntryList,
                                   Map<Long, DynamicObject> costSegmentIdMap,
                                   Map<String, Object> valueMap,
                                   DynamicObject costCfgDy,
                                   Map<String, DynamicObject> segmentAndDimNameMap,
                                   String costCfg,
                                   Map<String, Map<Long, DynamicObject>> segmentValMap,
                                   List<String> newAddKeyList,
                                   Map<String, String> baseDataExportType) {
        boolean isCostCfg = "costCfg".equals(costCfg);
        // 引用成本要素or成本属性的第一个Entry
        String entityKey = isCostCfg ? "costcfgentryentity" : "costcfgtypeentryentity";
        // 引用成本要素or成本属性下，entry中的成本维度
        String costSegStoreIdKey = isCostCfg ? "costsegstore.id" : "costtypesegstore.id";
        // 引用成本要素or成本属性下，entry中的计算成本比例
        String proportionKey = isCostCfg ? "calcostproportion" : "costcfgtypeproportion";
        // The label stays empty only when none of the branches below match the bill name.
        String costTypeName = "";
        String billName = costCfgDy.getDataEntityType().getName();
        if (isCostCfg) {
            costTypeName = ResManager.loadKDString("成本设置", "CostCfgExportService_18", SWC_PCS_BUSINESS);
        } else if ("pcs_costitemcfg".equals(billName)) {
            costTypeName = ResManager.loadKDString("优先成本设置", "CostCfgExportService_19", SWC_PCS_BUSINESS);
        } else if ("pcs_costdeptcfg".equals(billName) || "pcs_costgroupcfg".equals(billName)) {
            costTypeName = ResManager.loadKDString("兜底成本设置", "CostCfgExportService_20", SWC_PCS_BUSINESS);
        }
        DynamicObjectCollection entryEntityDys = costCfgDy.getDynamicObjectCollection(entityKey);
        DataEntityPropertyCollection entryProperties = null;
        // Entry properties are taken from the first line, which assumes every line of the
        // collection has the same type. An empty collection leaves the property collection null
        // and the loop below does nothing.
        if(CollectionUtils.isNotEmpty(entryEntityDys)){
            entryProperties = entryEntityDys.get(0).getDataEntityType().getProperties();

        }
        for (DynamicObject dynamicObject : entryEntityDys) {
            // Each row gets its own copy, so segment values written for one entry line do not leak
            // into the next. Fixed columns come first because the map is a LinkedHashMap.
            Map<String, Object> newEntryValueMap = new LinkedHashMap<>(16);
            newEntryValueMap.putAll(valueMap);
            // 成本维度
            long costSegmentId = dynamicObject.getLong(costSegStoreIdKey);
            DynamicObject costSegmentDy = costSegmentIdMap.get(costSegmentId);
            newEntryValueMap.put("costCfgType", costTypeName);
            BigDecimal proportion;
            // Fallback-department type rows always export 100, while all other rows read the
            // proportion stored on the line.
            if (!isCostCfg && "pcs_costdeptcfg".equals(billName)) {
                proportion = new BigDecimal(100);
            } else {
                proportion = dynamicObject.getBigDecimal(proportionKey);
            }
            // Rounded to two decimals half up, so 33.335 becomes "33.34" and the fixed 100 becomes
            // "100.00".
            BigDecimal resultBigDecimal = proportion.setScale(2, RoundingMode.HALF_UP);
            String exportProportion = String.valueOf(resultBigDecimal);
            // proportion：优先成本比例、兜底成本比例、成本比例
            newEntryValueMap.put("proportion", exportProportion);

            // Without a matching segment store the row is still added, but it has no segment
            // columns and no added entry keys.
            if (costSegmentDy != null) {
                Iterator<Map.Entry<String, DynamicObject>> iterator = segmentAndDimNameMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, DynamicObject> next = iterator.next();
                    // 维度序号
                    String index = next.getKey();
                    // 成本维度
                    DynamicObject dimensionDy = next.getValue();
                    // 维度取值源对应的数据
                    Map<Long, DynamicObject> segmentVals = segmentValMap.get(dimensionDy.getString("costdimension.valuesource.number"));
                    setEntryValue(newEntryValueMap, costSegmentDy, "segment" + index, dimensionDy, segmentVals);
                }
                if(entryProperties != null){
                    putNewAddKeyValue(dynamicObject, newAddKeyList, entryProperties, newEntryValueMap, baseDataExportType);
                }
            }
            costCfgEntryList.add(newEntryValueMap);
        }
    }

    /**
     * 对新增的字段须特殊处理,若其属于基础资料字段，则按导出类型导出基础资料的编码或名称（默认编码），否则导出原始值
     * @param dynamicObject
     * @param newAddKeyList
     * @param entryProperties
     * @param newEntryValueMap
     */
    private void putNewAddKeyValue(DynamicObject dynamicObject, List<String> newAddKeyList, DataEntityPropertyCollection entryProperties, Map<String, Object> newEntryValueMap, Map<String, String> baseDataExportTypeMap) {
        // Only keys present in the given property collection are filled. Base data fields export
        // the number when the type map is null or empty. Otherwise "1" selects the number and any
        // other value, or a missing key, selects the name. For example, {"other": "1"} makes key
        // "dept" export "dept.name".
        for(String key : newAddKeyList ){
            if(entryProperties.containsKey(key)){
                IDataEntityProperty iDataEntityProperty = entryProperties.get(key);
                if(iDataEntityProperty instanceof BasedataProp){
                    String valueKey = key + ".number";
                    if(!SWCObjectUtils.isEmpty(baseDataExportTypeMap)){
                        String baseDataExportType = baseDataExportTypeMap.get(key);
                        if("1".equals(baseDataExportType)){
                            valueKey = key + ".number";
                        }else{
                            valueKey = key + ".name";
                        }
                    }
                    String baseDataValue = dynamicObject.getString(valueKey);
                    newEntryValueMap.put(key,baseDataValue);
                }else{
                    // Non-base-data fields are put in the row as raw values, without formatting.
                    Object value = dynamicObject.get(key);
                    newEntryValueMap.put(key,value);
                }
            }
        }
    }


    /**
     * 成本要素entry设置成本维度的值
     *
     * @param newEntryValueMap
     * @param costSegmentDy    costcfgentry(引用成本要素 or 引用成本属性)
     * @param propertyName     segment加维度序号
     * @param dimensionDy      成本维度
     * @param segmentVals      key-valuekeyId
     */
    private void setEntryValue(Map<String, Object> newEntryValueMap,
                               DynamicObject costSegmentDy,
                               String propertyName,
                               DynamicObject dimensionDy,
                               Map<Long, DynamicObject> segmentVals) {
        // A value with a "||" reference is replaced by the referenced record's number when the
        // dimension's importproperty is "1", and by its name otherwise. A value without "||",
        // including null, is written as it is. A missing lookup map or record leaves the column
        // unset.
        String segmentResult = costSegmentDy.getString(propertyName);
        if (segmentResult != null && segmentResult.contains("||")) {
            String dataId = segmentResult.substring(0, segmentResult.indexOf("||"));
            if (segmentVals == null) {
                return;
            }
            DynamicObject segmentDy = segmentVals.get(Long.parseLong(dataId));
            if (segmentDy == null || dimensionDy == null) {
                return;
            }
            String importProperty = dimensionDy.getString("costdimension.importproperty");
            String dataVal = segmentDy.getString("name");
            if ("1".equals(importProperty)) {
                dataVal = segmentDy.getString("number");
            }
            newEntryValueMap.put(propertyName, dataVal);
        } else {
            newEntryValueMap.put(propertyName, segmentResult);
        }
    }


    /**
     * 组装固定列的数据
     *
     * @param costCfgDy
     * @return
     */
    private Map<String, Object> packageFixColumnValue(DynamicObject costCfgDy) {
        // The fixed columns are shared by every row of the record. The LinkedHashMap keeps them in
        // insertion order ahead of the entry columns added later.
        Map<String, Object> valueMap = new LinkedHashMap<>(16);
        //bsed
        valueMap.put("bsed", costCfgDy.getDate("bsed"));
        //orgNumber
        valueMap.put("orgNumber", costCfgDy.getString("createorg.number"));
        String billFormId = costCfgDy.getDataEntityType().getName();
        // costCfgName
        setCostCfgName(valueMap, billFormId, costCfgDy);
        return valueMap;
    }

    private void setCostCfgName(Map<String, Object> valueMap, String billFormId, DynamicObject costCfgDy) {
        // For pcs_costempcfg the name and number come from the person behind the source. Other
        // bill types use the source's own name and number.
        if ("pcs_costempcfg".equals(billFormId)) {
            valueMap.put("costCfgName", costCfgDy.getString("source.person.name"));
            valueMap.put("costCfgNumber", costCfgDy.getString("source.person.number"));
        } else {
            valueMap.put("costCfgName", costCfgDy.getString("source.name"));
            valueMap.put("costCfgNumber", costCfgDy.getString("source.number"));
        }
        // Only pcs_costsalaryitemcfg rows get the extra person columns, read from creatorobj.
        if ("pcs_costsalaryitemcfg".equals(billFormId)) {
            valueMap.put("personName", costCfgDy.getString("creatorobj.name"));
            valueMap.put("salaryFileNumber", costCfgDy.getString("creatorobj.number"));
        }
    }


    /**
     * 导出数据的实例封装（分页查询的所有数据）
     *
     * @param totalSize
     * @param billFormId
     * @param filters
     * @return
     */
    private List<FutureTask<Map<Long, List<DynamicObject>>>> getAllExportDataFutureTask(int totalSize, String billFormId, List<QFilter> filters) {
        logger.info("CostCfgExportService getAllExportDataFutureTask 6-2");
        int totalPages = (int) Math.ceil(totalSize * 1.0 / CostExportConstants.PAGE_SIZE);
        // This runs on the async thread after copyAndSet, so the captured context is the restored
        // one. It is handed to every task explicitly because pool threads do not inherit it.
        RequestContext cxt = RequestContext.get();
        List<FutureTask<Map<Long, List<DynamicObject>>>> taskList = new ArrayList<>(10);
        for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
            CostCfgExportThread task = new CostCfgExportThread(pageIndex, cxt, Collections.emptyList(), CostExportConstants.PAGE_SIZE, billFormId, filters);
            FutureTask<Map<Long, List<DynamicObject>>> futureTask = new FutureTask<>(task);
            // Tasks start in QUERY_COST_CFG_POOL as soon as they are submitted. The list keeps
            // submission order, which is the order in which executeExportData waits for them.
            CostExportConstants.QUERY_COST_CFG_POOL.submit(futureTask);
            taskList.add(futureTask);
        }
        return taskList;
    }

    /**
     * 导出数据的实例封装（选中的数据）
     *
     * @param selectIdList
     * @param billFormId
     * @param filters
     * @return
     */
    private List<FutureTask<Map<Long, List<DynamicObject>>>> getSelectExportDataFutureTask(List<Long> selectIdList, String billFormId, List<QFilter> filters) {
        logger.info("CostCfgExportService getSelectExportDataFutureTask 6-2");
        // Each task gets its own slice of ids. For example, 2,500 ids with a page size of 1,000
        // give [0, 1000), [1000, 2000) and [2000, 2500), and Math.min trims the last slice.
        int totalSize = selectIdList.size();
        int totalPages = (int) Math.ceil(totalSize * 1.0 / CostExportConstants.PAGE_SIZE);
        RequestContext cxt = RequestContext.get();
        List<FutureTask<Map<Long, List<DynamicObject>>>> taskList = new ArrayList<>(10);
        for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
            int fromIndex = Math.min(pageIndex * CostExportConstants.PAGE_SIZE, totalSize);
            int toIndex = Math.min(fromIndex + CostExportConstants.PAGE_SIZE, totalSize);
            // copyOf builds a separate list, so the task does not keep a view backed by the
            // caller's list.
            List<Long> batchList = ImmutableList.copyOf(selectIdList.subList(fromIndex, toIndex));
            CostCfgExportThread costCfgExportThread = new CostCfgExportThread(pageIndex, cxt, batchList, CostExportConstants.PAGE_SIZE, billFormId, filters);
            FutureTask<Map<Long, List<DynamicObject>>> futureTask = new FutureTask<>(costCfgExportThread);
            CostExportConstants.QUERY_COST_CFG_POOL.submit(futureTask);
            taskList.add(futureTask);
        }
        return taskList;
    }

}
