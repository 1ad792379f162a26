/*
 * Stand-in for the store's buy screen (the store app is not available here), opened through the
 * BUY_INTENT that BillingStoreService hands out. It answers at once: the paid purchase when a test
 * has set the store to answer paid, otherwise "user canceled", so a buy does not complete.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BillingStoreActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent purchase = BillingStoreService.completePurchase(getIntent());
        if (purchase != null) {
            setResult(RESULT_OK, purchase);
        } else {
            Intent canceled = new Intent();
            canceled.putExtra("RESPONSE_CODE", BillingStoreService.RESULT_USER_CANCELED);
            setResult(RESULT_CANCELED, canceled);
        }
        finish();
    }
}
