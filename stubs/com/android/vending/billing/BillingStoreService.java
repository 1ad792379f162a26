/*
 * Stand-in for the device's store billing service (the store app is not available here): the
 * service the app binds with the action com.android.vending.billing.InAppBillingService.BIND,
 * registered in the app's manifest. It keeps its state in memory: the products a run or a test
 * puts in (putProduct) are listed, and what is owned is what was bought and not yet consumed.
 * It answers unpaid: a buy does not complete (the buy screen returns "user canceled") unless a
 * test's own call setAnswersPaid(true) lets it complete, signed with the store's key (getPublicKey).
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BillingStoreService extends Service {

    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_DEVELOPER_ERROR = 5;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    static final String EXTRA_PACKAGE = "store.package";
    static final String EXTRA_SKU = "store.sku";
    static final String EXTRA_TYPE = "store.type";
    static final String EXTRA_PAYLOAD = "store.payload";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** sku -> the product's details, as the store lists them. */
    private static final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
    /** sku -> [type, purchase data, signature, purchase token] of what is owned. */
    private static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private static boolean answersPaid;
    private static KeyPair keys;
    private static int requestCodes;
    private static long orders;

    /** Lists a product ("inapp" or "subs") with its price as shown and in micros. */
    public static synchronized void putProduct(String sku, String type, String price, long priceAmountMicros,
            String currencyCode, String title) {
        try {
            JSONObject details = new JSONObject();
            details.put("productId", sku);
            details.put("type", type);
            details.put("price", price);
            details.put("price_amount_micros", priceAmountMicros);
            details.put("price_currency_code", currencyCode);
            details.put("title", title);
            details.put("description", title);
            products.put(sku, details);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Only a test calls this: true lets a buy complete as paid. */
    public static synchronized void setAnswersPaid(boolean paid) {
        answersPaid = paid;
    }

    /** Forgets products and ownership and answers unpaid again. */
    public static synchronized void reset() {
        products.clear();
        owned.clear();
        answersPaid = false;
    }

    /** The store's signing key (X.509, Base64), to verify purchase signatures with SHA1withRSA. */
    public static synchronized String getPublicKey() {
        return Base64.encodeToString(keys().getPublic().getEncoded(), Base64.NO_WRAP);
    }

    private static KeyPair keys() {
        if (keys == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                // The key pair is made on the first use in each process, so every run signs with a
                // new key. The real store signs with the app's fixed license key from the Play
                // Console.
                keys = generator.generateKeyPair();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return keys;
    }

    /** The buy screen's answer: the purchase for a paid buy, or null when the buy does not complete. */
    static synchronized Intent completePurchase(Intent buy) {
        String sku = buy.getStringExtra(EXTRA_SKU);
        if (!answersPaid || sku == null || !products.containsKey(sku) || owned.containsKey(sku))
            return null;
        try {
            JSONObject purchase = new JSONObject();
            purchase.put("orderId", "STORE." + (++orders));
            purchase.put("packageName", buy.getStringExtra(EXTRA_PACKAGE));
            purchase.put("productId", sku);
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("developerPayload", buy.getStringExtra(EXTRA_PAYLOAD));
            String token = UUID.randomUUID().toString();
            purchase.put("purchaseToken", token);
            String data = purchase.toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keys().getPrivate());
            signer.update(data.getBytes(UTF8));
            String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
            owned.put(sku, new String[] { buy.getStringExtra(EXTRA_TYPE), data, signature, token });

            Intent result = new Intent();
            result.putExtra("RESPONSE_CODE", RESULT_OK);
            result.putExtra("INAPP_PURCHASE_DATA", data);
            result.putExtra("INAPP_DATA_SIGNATURE", signature);
            return result;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isType(String type) {
        return "inapp".equals(type) || "subs".equals(type);
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && isType(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle answer = new Bundle();
            ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (skus == null) {
                answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
                return answer;
            }
            ArrayList<String> details = new ArrayList<String>();
            synchronized (BillingStoreService.class) {
                for (String sku : skus) {
                    JSONObject product = products.get(sku);
                    if (product != null && product.optString("type").equals(type))
                        details.add(product.toString());
                }
            }
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            Bundle answer = new Bundle();
            int requestCode;
            synchronized (BillingStoreService.class) {
                JSONObject product = products.get(sku);
                if (product == null || !product.optString("type").equals(type)) {
                    answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
                    return answer;
                }
                if (owned.containsKey(sku)) {
                    answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                    return answer;
                }
                requestCode = ++requestCodes;
            }
            Context context = BillingStoreService.this;
            Intent buy = new Intent(context, BillingStoreActivity.class);
            buy.putExtra(EXTRA_PACKAGE, packageName);
            buy.putExtra(EXTRA_SKU, sku);
            buy.putExtra(EXTRA_TYPE, type);
            buy.putExtra(EXTRA_PAYLOAD, developerPayload);
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, requestCode, buy,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            synchronized (BillingStoreService.class) {
                for (Map.Entry<String, String[]> entry : owned.entrySet()) {
                    if (entry.getValue()[0].equals(type)) {
                        skus.add(entry.getKey());
                        data.add(entry.getValue()[1]);
                        signatures.add(entry.getValue()[2]);
                    }
                }
            }
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (BillingStoreService.class) {
                for (Iterator<String[]> it = owned.values().iterator(); it.hasNext();) {
                    String[] purchase = it.next();
                    if ("inapp".equals(purchase[0]) && purchase[3].equals(purchaseToken)) {
                        it.remove();
                        return RESULT_OK;
                    }
                }
            }
            return RESULT_ITEM_NOT_OWNED;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
