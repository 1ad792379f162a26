/*
 * Supplies the values the GameValuesProvider interface asks for: consumer key and secret, server
 * URI, game version, a player level, and debug and push settings. Two key sets are held as static
 * anonymous objects. Each instance picks one of them once, at construction, from
 * ExActivity.DEV_MODE: the RC set in dev mode and the main set otherwise. The narr8.gicenter
 * system property can replace the server URL of either set. The constructor parses the chosen URL
 * into host, and each getter writes a debug log line before returning its value.
 */
package me.narr8.external.gicenter;

import com.elravo.fzmobile.service.GameValuesProvider;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

import me.narr8.extended.classes.ExActivity;
import me.narr8.utils.Constants;
import me.narr8.utils.Log;
import me.narr8.utils.Utils;

class GameValuesProviderImpl implements GameValuesProvider {

    private static final String TAG = "NARR8-GICenter";

    /**
     * Groups the three values that differ between the two servers, so that keys can switch all of
     * them at once.
     */
    private interface GICenterKeys extends Serializable
    {
        String getKey();

        String getSecret();

        String getServerURL();
    }

    private static GICenterKeys RC_SERVER = new GICenterKeys() {
        // When the system property is set it overrides the default URL; it is read once, when
        // static initialization creates this object.
        String serverURL = System.getProperty("narr8.gicenter", "http://rcmobile.game-insight.com");
        String key = "YOUR_RC_CONSUMER_KEY";
        String secret = "YOUR_RC_CONSUMER_SECRET";

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getSecret() {
            return secret;
        }

        @Override
        public String getServerURL() {
            return serverURL;
        }
    };

    private static GICenterKeys MAIN_SERVER = new GICenterKeys() {
        String serverURL = System.getProperty("narr8.gicenter", "https://mobile.game-insight.com");

        @Override
        public String getKey() {
            // The static field is read at call time, so this returns MAIN_SERVER_KEY even though
            // that field is initialized after MAIN_SERVER.
            return MAIN_SERVER_KEY;
        }

        @Override
        public String getSecret() {
            return MAIN_SERVER_SECRET;
        }

        @Override
        public String getServerURL() {
            return serverURL;
        }
    };

    private static String MAIN_SERVER_SECRET = "YOUR_MAIN_CONSUMER_SECRET";
    private static String MAIN_SERVER_KEY = "YOUR_MAIN_CONSUMER_KEY";

    /**
     * Field initializers run before the constructor body, so keys is already chosen when the
     * constructor logs and parses it; later changes to DEV_MODE do not affect an existing
     * instance.
     */
    private GICenterKeys keys = isDebugMode() ? RC_SERVER : MAIN_SERVER;

    private URI host;

    public GameValuesProviderImpl() {
        Log.d(TAG, String.format("debug: %s", isDebugMode()));
        Log.d(TAG, String.format("server: %s", keys.getServerURL()));
        try {
            host = new URI(keys.getServerURL());
        } catch (URISyntaxException e) {
            Log.e(TAG, "Error: ", e);
        }
    }

    @Override
    public String getConsumerKey() {
        Log.d(TAG, "getConsumerKey = " + keys.getKey());
        return keys.getKey();
    }

    @Override
    public String getConsumerSecret() {
        Log.d(TAG, "getConsumerSecret");
        return keys.getSecret();
    }

    @Override
    public String getGameVersion() {
        Log.d(TAG, "getGameVersion = " + Constants.VERSION);
        return Constants.VERSION;
    }

    @Override
    public String getPlayerLevel() {
        Log.d(TAG, "getPlayerLevel = " + Utils.getSettingByKey("appStartsCount", 1).toString());
        // Returns the string form of the setting stored under appStartsCount, with 1 passed as the
        // second argument.
        return Utils.getSettingByKey("appStartsCount", 1).toString();
    }

    @Override
    public URI getHost() {
        Log.d(TAG, String.format("getHost: %s", host));
        return host;
    }

    @Override
    public boolean isDebugMode() {
        boolean debug = ExActivity.DEV_MODE;
        Log.d(TAG, "isDebugMode = " + debug);
        return debug;
    }

    @Override
    public boolean isGcmEnabled() {
        Log.d(TAG, "isGcmEnabled = " + false);
        return false;
    }

    @Override
    public String getCustomGcmSenderID() {
        Log.d(TAG, "getCustomGcmSenderID = " + Constants.PUSH_TOKEN);
        return Constants.PUSH_TOKEN;
    }
}
