/*
 * Base class for every test here: before each test it reloads the in-memory store from the sample
 * JSON file and sets a request context for user 9001. This way each test starts from the same
 * data, and changes saved by one test do not reach the next. The constants hold the two header
 * rows of the cost-setting sheets and names shared by the tests. load reads a stored object by
 * entity and id, and cells turns a sheet row into its display texts.
 */
package kd.swc.pcs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.junit.jupiter.api.BeforeEach;

/**
 * Loads the sample data set into the store before each test, as the host does, and runs as its user.
 */
public abstract class PcsTestSupport {

    /**
     * Display header of the first sheet row; KEYS, in the same order, is the second row of field
     * keys, nine columns each.
     */
    protected static final List<String> NAMES = Arrays.asList("* 人力成本管理组织编码", "* 组织编码", "组织名称",
            "* 生效日期", "* 成本设置类型", "* 百分比", "成本中心", "费用部门", "项目");
    protected static final List<String> KEYS = Arrays.asList("orgNumber", "costCfgNumber", "costCfgName", "bsed",
            "costCfgType", "proportion", "segment1", "segment2", "segment3");
    protected static final String DEPT = "pcs_costdeptcfg";
    protected static final String SET = "成本设置";
    protected static final String FALLBACK = "兜底成本设置";
    protected static final String JAN = "2024-01-01";
    protected static final String COST_CFG_ENTRY = "costcfgentryentity";
    protected static final String COST_CFG_TYPE_ENTRY = "costcfgtypeentryentity";

    @BeforeEach
    void loadSampleData() throws Exception {
        // Temp files go under target, so files that the code under test writes can be opened again
        // by path in the assertions.
        System.setProperty("kd.tempfile.dir", "target/test-tempfiles");
        MemoryStore.load(new File("stubs/sample/data.json"));
        // The bill tests expect 9001 as the creator of new bills, so this id and those assertions
        // must match.
        RequestContext.copyAndSet(new RequestContext(9001L));
    }

    protected static DynamicObject load(String entityName, Object id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, entityName);
    }

    protected static List<String> cells(Row row) {
        List<String> texts = new ArrayList<>();
        // getLastCellNum is one past the last cell index, so every column up to the last written
        // cell is read; DataFormatter returns empty text for a missing cell.
        for (int i = 0; i < row.getLastCellNum(); i++) {
            texts.add(new DataFormatter().formatCellValue(row.getCell(i)));
        }
        return texts;
    }
}
