/*
 * Buys the VIP subscription from the menu's getVIP button. The offer dialog's OK starts the store
 * purchase, and the vip flag in appDataPreference turning true marks the grant. After that, the
 * menu must hide the button and show the VIP mark, and the latest dialog must carry the gold-user
 * text.
 */
package me.narr8.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.android.vending.billing.BillingStoreService;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import me.narr8.android.AppStart;
import me.narr8.android.dev.R;
import me.narr8.extended.classes.ExActivity;

/** The VIP subscription from the menu's button: bought in the store, granted on the server's yes. */
public class VipSubscriptionTest extends BankScreen {

    @Test
    public void vipBoughtFromMenuButton() throws Exception {
        // Registered after the screen is already up rather than in beforeStart, so the product is
        // in place before the button is pressed.
        BillingStoreService.putProduct(activity.getPackageName() + ".subscription_1_month", "subs", "$9.99", 9990000,
                "USD", "VIP");
        BillingStoreService.setAnswersPaid(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_getVIP).getVisibility());
        activity.findViewById(R.id.btn_getVIP).performClick();
        idle();
        Dialog offer = ShadowDialog.getLatestDialog();
        buy(offer.getWindow().getDecorView(), activity.getString(R.string.COMMON_OK));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Holds once the app has stored vip as true after the purchase is granted.
                return ExActivity.appDataPreference.getBoolean("vip");
            }
        });
        // idle lets the menu update before its views are checked.
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.btn_getVIP).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.is_vip).getVisibility());
        String dialog = AppStart.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(dialog, dialog.contains(activity.getString(R.string.IAB_GOLD_USER)));
        assertTrue(owned("subs").contains(activity.getPackageName() + ".subscription_1_month"));
    }
}
