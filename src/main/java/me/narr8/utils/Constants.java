/*
 * Process-wide configuration held in mutable static fields: server host, build flavour enums,
 * device and screen metrics, identifiers and feature flags. Most are assigned elsewhere at
 * startup. Each flavour enum's isCurrent method compares the constant with its matching static
 * field. Each getByString parses an exact constant name through valueByString, falling back to a
 * default.
 */
package me.narr8.utils;

public class Constants {

    /**
     * The host can be overridden by the narr8.host system property. It ends with "/" so relative
     * paths such as "user/me.json" append directly.
     */
    public static String HOST = System.getProperty("narr8.host", "https://api.example/");
    public static String SCHEME;

    public static String BUNDLE;
    public static String BUNDLE_FOR_SERVER;
    public static String HOCKEY_ID;

    public enum InstallType {
        MARKET, TEST,PREINSTALL;

        /**
         * False for every constant while INSTALL_TYPE is still null.
         */
        public boolean isCurrentInstallType() {
            return this == INSTALL_TYPE;
        }

        /**
         * Unknown, differently-cased or null names fall back to MARKET after valueByString logs
         * the error.
         */
        public static InstallType getByString(String type) {
            InstallType instType = valueByString(InstallType.class, type);
            if (instType == null)
                instType = MARKET;
            return instType;
        }
    }

    public enum AppType {
        FULL, SERIAL, EPISODE, KIDS_DISNEY, KIDS_RIPOL,KIDS,KIDS_RIPOL_LISTEN, LIBRARY;

        public boolean isCurrentAppType() {
            return this == APP_TYPE;
        }

        /**
         * Unrecognised names fall back to FULL.
         */
        public static AppType getByString(String name) {
            AppType appType = valueByString(AppType.class, name);
            if (appType == null)
                appType = FULL;
            return appType;
        }
    }

    public enum PaymentType {
        GP, AMAZON, GIPAY, TSTORE,TSTORE_DEV, OPENIAB, PAYPAL, NONE;

        public boolean isCurrentPaymentType() {return this == PAYMENT_TYPE; }

        /**
         * Unrecognised names fall back to GP.
         */
        public static PaymentType getByString(String name) {
            PaymentType paymentType = valueByString(PaymentType.class, name);
            if(paymentType == null)
                paymentType = GP;
            return paymentType;
        }
    }

    public enum Target {
        GP, GP_TEST, MODER, AMAZON, TSTORE,TSTORE_DEV, ASUS, YA, PRESTIGIO,SAMSUNG;

        public boolean isCurrentTarget() {
            return this == TARGET;
        }

        /**
         * Unrecognised names fall back to GP.
         */
        public static Target getByString(String name) {
            Target appType = valueByString(Target.class, name);
            if (appType == null)
                appType = GP;
            return appType;
        }
    }

    /**
     * Unlike the other enums, this one has no string parser; D_TYPE must be assigned directly.
     */
    public enum DeviceType {
        PHONE, TABLET;

        public boolean isCurrentDeviceType() {
            return this == D_TYPE;
        }
    }

    public static String[] FB_PERMISSIONS = {"email", "user_about_me", "user_birthday", "publish_actions"};

    public static String FB_MAIN = "YOUR_FACEBOOK_APP_ID";
    public static String FB_STAT = "YOUR_FACEBOOK_APP_ID";

    public static DeviceType D_TYPE;
    public static AppType APP_TYPE;
    public static InstallType INSTALL_TYPE;
    public static String TOKEN = null;
    public static String PUSH_TOKEN = null;
    public static String UDID = null;
    public static String ADID = null;
    public static String ODIN = null;
    public static String MAC = "";

    public static String HTTP_LOGIN = "YOUR_HTTP_LOGIN";
    public static String HTTP_PASSWORD = "YOUR_HTTP_PASSWORD";

    public static String VERSION = "0.0.1";
    public static int VERSION_CODE = 0;

	public static PaymentType PAYMENT_TYPE;
	public static Target TARGET;

    public static boolean NARRS_ENABLED = false;
    public static boolean GPLUS_ENABLED = true;
    public static boolean GPLAY_ENABLED = false;
    public static boolean ALLOW_VIP = false;
    public static boolean ALLOW_SUBS = false;
    public static boolean ALLOW_PACKS = false;

    /**
     * Screen metrics stay 0 until something measures the display.
     */
    public static Integer SCREEN_WIDTH = 0;
    public static Integer SCREEN_HEIGHT = 0;
    public static Integer DECORS_HEIGHT = 0;
    public static boolean RETINA = false;

    /**
     * Returns null instead of throwing for unknown or null names. Matching is case-sensitive, so
     * "market" yields null while "MARKET" yields InstallType.MARKET.
     */
    public static <T extends Enum<T>> T valueByString(Class<T> enumClass, String type) {
        T value = null;
        try {
            value = Enum.valueOf(enumClass, type);
        } catch (Exception e) {
            Log.e("STORYAPP", String.format("Get Enum( %s ) value error: %s", enumClass.toString(), e.getMessage()), e);
        }
        return value;
    }

    /**
     * True when any argument equals APP_TYPE; no arguments gives false.
     */
    public static boolean isCurrentAppType(AppType... appTypes) {
        for (AppType at :
                appTypes) {
            if(at.isCurrentAppType())
                return true;
        }
        return false;
    }
}
