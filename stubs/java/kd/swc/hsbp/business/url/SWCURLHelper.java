package kd.swc.hsbp.business.url;

/**
 * Stand-in of the platform: the temp file URLs here are already safe to hand out.
 */
public final class SWCURLHelper {

    private SWCURLHelper() {
    }

    public static String getSafeUrl(String appId, String formId, String url) {
        return url;
    }
}
