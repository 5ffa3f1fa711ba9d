/*
 * Holds app-wide constants: server base addresses, setting names paired with their default values,
 * and identifier strings.
 */
package hk.calvonor.its.hkuapp;

public class Constants {
    public static final boolean DEBUG_MODE = false;

    public static final String MOBILE_SERVER = "http://mobile.example";

    public static final String PORTAL_SERVER = "https://portal.example";

    public static final String JS_API = "hkuappjsapi";

    /**
     * These defaults equal the first entries of the option lists in Accessibility, so they are
     * also where toggling wraps back to.
     */
    public static final String DEFAULT_CONTRAST_RATIO = "s";
    public static final String CONTRAST_RATIO = "HKUAPP_contrast_mode";

    public static final String DEFAULT_ZOOM_RATIO = "1";
    public static final String ZOOM_RATIO = "HKUAPP_zoom_ratio";

    public static final String LOCAL_STORAGE = "@LOCALSTORAGE";

    public static final String FILE_PROVIDER_AUTHORITY = "hk.calvonor.its.hkuapp.fileprovider";

    public static final String URGENT_MESSAGE_ID = "urgent_notice_android";
}
