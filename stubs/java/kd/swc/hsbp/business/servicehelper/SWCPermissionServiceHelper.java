package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * Stand-in of the platform's permissions: the current user may see everything (no data rule,
 * all orgs).
 */
public final class SWCPermissionServiceHelper {

    private SWCPermissionServiceHelper() {
    }

    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entityName, String permItemId) {
        return new ArrayList<>();
    }

    public static HasPermOrgResult getPermOrgs(String appId, String entityName) {
        return new HasPermOrgResult(true, new ArrayList<>());
    }
}
