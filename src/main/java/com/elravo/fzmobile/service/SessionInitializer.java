/*
 * Builds the parameter set for the init request from device data, stored settings and the
 * GameValuesProvider, signs it with the consumer secret and posts it to /v2/init resolved against
 * the given host. The flow is init, then buildParams, then sign inside a retry loop, then the HTTP
 * call. The signature covers every parameter except itself, because sig is appended only after
 * signing. A non-OK status becomes an SdkException, while an OK response may carry an fzudid that
 * replaces the one held by FzudidManager.
 */
package com.elravo.fzmobile.service;

import android.content.Context;

import com.elravo.fzmobile.exceptions.FzudidException;
import com.elravo.fzmobile.exceptions.SdkException;
import com.elravo.fzmobile.utils.DeviceInfo;
import com.elravo.fzmobile.utils.SettingsStore;
import com.elravo.fzmobile.http.HttpClient;
import com.elravo.fzmobile.http.HttpResponse2;
import com.elravo.fzmobile.http.HttpResponseHandler;
import com.elravo.fzmobile.http.HttpStatus;
import com.elravo.fzmobile.http.NameValuePair;
import com.elravo.fzmobile.fzsecurity.SignatureParam;
import com.elravo.fzmobile.fzsecurity.Signer;
import com.elravo.fzmobile.fzudid.FzudidManager;

import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionInitializer {
    private static final String INIT_PATH = "/v2/init";

    private final Context context;
    private final GameValuesProvider gameValues;

    private static final String PARAM_CONSUMER_KEY  = "consumerKey";
    private static final String PARAM_DEVICE_MODEL  = "deviceModel";
    private static final String PARAM_GAME_VERSION  = "gameVersion";
    private static final String PARAM_LANGUAGE      = "language";
    private static final String PARAM_LOCALE        = "locale";
    private static final String PARAM_OS_VERSION    = "osVersion";
    private static final String PARAM_OS            = "os";
    private static final String PARAM_DENSITY       = "density";
    private static final String PARAM_PLAYER_LEVEL  = "playerLevel";
    private static final String PARAM_SDK_VERSION   = "sdkVersion";
    private static final String PARAM_FZUDID        = "fzudid";
    private static final String PARAM_SIG           = "sig";
    private static final String OS_ANDROID = "android";
    private static final String PARAM_SUPPORT_ID = "supportId";
    private static final String PARAM_ADVERT_ID 	= "advertId";
    private static final String PARAM_ANDROID_ID 	= "androidId";
    private static final String PARAM_EMAIL 		= "email";

    /**
     * Both arguments are required. The context is kept for resource, settings and device lookups,
     * and it is passed to FzudidManager when a new fzudid is stored.
     */
    public SessionInitializer(Context context, GameValuesProvider gameValuesProvider){
        if (context == null) {
            throw new NullPointerException("context must not be null");
        }
        if (gameValuesProvider == null) {
            throw new NullPointerException("gameValuesProvider must not be null");
        }

        this.context = context;
        this.gameValues = gameValuesProvider;
    }

    /**
     * Blocks the calling thread through the signing retries and while httpClient.execute runs.
     */
    public void init(URI host) throws SdkException, IOException{
        if (host == null) {
            throw new NullPointerException("host must not be null");
        }

        List<NameValuePair> params = buildParams();

        String sig;
        int waits = 0;
        // Signing is retried while sign returns null, sleeping 200 ms times the attempt count.
        // Attempts 1 to 11 sleep 200, 400 … 2200 ms, and the SdkException is thrown after the
        // eleventh sleep, about 13.2 s in all. It leaves the try because only InterruptedException
        // is caught there. An interrupt cuts the sleep short and skips the limit check for that
        // round.
        while (true) {
            // sign parameters
            sig = this.sign(params);
            if (sig == null) {
                waits++;
                long sleepTime = (long) (waits * 200);
                try {
                    Thread.sleep(sleepTime);
                    if (waits > 10) {
                        throw new SdkException("Signature con't be decrypted");
                    }
                } catch (InterruptedException e) {
                }
            } else {
                break;
            }
        }
        params.add(new NameValuePair(PARAM_SIG, sig));

        HttpClient httpClient = HttpClient.getInstance();
        // Resolving the absolute path against host replaces any path host already has with
        // /v2/init.
        HttpResponse2 response = httpClient.execute(host.resolve(INIT_PATH).toString(), params, new HttpResponseHandler());
        if (response.status != HttpStatus.OK) {
            // http error occured
            String errorMessage = MessageFormat.format("Http error ({0}) occured while trying to login ", response.statusCode);
            throw new SdkException(errorMessage);
        }
        // save updated fzudid
        if (!response.body.equals("")) {
            try {
                JSONObject responseJson = new JSONObject(response.body);
                if (responseJson.has("fzudid")) {
                    String serverFzudid = responseJson.getString("fzudid");
                    try {
						/* We got new fuzid for this device - we will use it instead of our generated or loaded from store */
                        String oldFzudid = FzudidManager.getFzudid();
                        // The store is written only when the server value differs from the current
                        // one, so repeated inits with the same fzudid don't rewrite it. A
                        // FzudidException from reading or storing is caught and ignored, and init
                        // still returns normally.
                        if (serverFzudid != null && !serverFzudid.equals(oldFzudid)) {
                            FzudidManager.setFzudid(this.context, serverFzudid, host);
                        }
                    } catch (FzudidException e1){

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Collects parameters in a fixed order into a LinkedList that init later extends with sig.
     * Optional values are left out entirely rather than sent empty.
     */
    private List<NameValuePair> buildParams(){
        final String iconSize = String.valueOf(this.context.getResources().getDisplayMetrics().densityDpi);

        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new NameValuePair(PARAM_DEVICE_MODEL, DeviceInfo.getDeviceModel()));
        params.add(new NameValuePair(PARAM_LANGUAGE, DeviceInfo.getLanguage()));
        params.add(new NameValuePair(PARAM_LOCALE, DeviceInfo.getLocale()));
        params.add(new NameValuePair(PARAM_OS_VERSION, DeviceInfo.getOsVersion()));
        params.add(new NameValuePair(PARAM_SDK_VERSION, String.valueOf(21000)));

        // At most one device identifier is sent: the advertising id when non-null, otherwise a
        // non-empty Android id, otherwise neither.
        String advertId = DeviceInfo.getAdvertisingId(this.context);
        if (advertId != null) {
            params.add(new NameValuePair(PARAM_ADVERT_ID, advertId));
        } else {
            String androidId = DeviceInfo.getAndroidId(this.context);
            if (androidId != null && !androidId.equals("")) {
                params.add(new NameValuePair(PARAM_ANDROID_ID, androidId));
            }
        }

        // load fzudid
        String fzudid = DeviceInfo.getFzudid();
        if (fzudid != null && !fzudid.equals("")){
            params.add(new NameValuePair(PARAM_FZUDID, fzudid));
        }

        // get player ID
        String gameSpecificPlayerId = SettingsStore.getString(this.context, "inGamePlayerId", "");
        if (!gameSpecificPlayerId.equals("")){
            params.add(new NameValuePair(PARAM_SUPPORT_ID, gameSpecificPlayerId));
        }
        params.add(new NameValuePair(PARAM_OS, OS_ANDROID));
        params.add(new NameValuePair(PARAM_DENSITY, iconSize));

        String email = DeviceInfo.getEmail(this.context);
        if (email != null) {
            params.add(new NameValuePair(PARAM_EMAIL, email));
        }

        params.add(new NameValuePair(PARAM_CONSUMER_KEY, gameValues.getConsumerKey()));
        params.add(new NameValuePair(PARAM_GAME_VERSION, gameValues.getGameVersion()));
        params.add(new NameValuePair(PARAM_PLAYER_LEVEL, gameValues.getPlayerLevel()));

        return params;
    }

    /**
     * Converts each pair to a SignatureParam in list order and signs them with the consumer secret
     * from gameValues. A result equal to the four-letter string "null" is mapped to a real null,
     * and that null is what drives the retry loop in init.
     */
    private String sign(List<NameValuePair> params){
        Signer signer = new Signer();
        ArrayList<SignatureParam> sigParams = new ArrayList<SignatureParam>();
        for (NameValuePair param : params){
            sigParams.add(new SignatureParam(param.getName(), param.getValue()));
        }
        String sig = signer.sign(sigParams, this.gameValues.getConsumerSecret());
        if ("null".equals(sig)){
            return null;
        }
        return sig;
    }
}
