package kd.swc.pcs;

import java.io.File;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.jupiter.api.BeforeEach;

/**
 * Loads the sample data set into the store before each test, as the host does, and runs as its user.
 */
public abstract class PcsTestSupport {

    @BeforeEach
    void loadSampleData() throws Exception {
        System.setProperty("kd.tempfile.dir", "target/test-tempfiles");
        MemoryStore.load(new File("stubs/sample/data.json"));
        RequestContext.copyAndSet(new RequestContext(9001L));
    }

    protected static DynamicObject load(String entityName, Object id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, entityName);
    }
}
