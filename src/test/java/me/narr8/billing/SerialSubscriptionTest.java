/*
 * Subscribes to serial s2 while the store answers paid. The deep link opens the serial list, its
 * header opens the serial page, and that page's price button opens an offer dialog whose OK starts
 * the store purchase. The test then waits for episode e6 to count as bought, and checks the
 * received-subscription dialog and that the product is owned as a subscription.
 */
package me.narr8.billing;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;

import com.android.vending.billing.BillingStoreService;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import me.narr8.android.AppStart;
import me.narr8.android.dev.R;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.utils.Narr8Utils;

/** A serial subscribed for money from its page's button, which shows the store's price. */
public class SerialSubscriptionTest extends BankScreen {

    @Override
    void beforeStart(String pkg) {
        // Registered as a subs product, so the page shows a monthly price and the purchase uses
        // the subscription type.
        BillingStoreService.putProduct(pkg + ".serial_s2", "subs", "$2.79", 2790000, "USD", "Cipher Garden");
    }

    @Test
    public void serialSubscribedForMoney() throws Exception {
        BillingStoreService.setAnswersPaid(true);
        assertTrue(GlobalMode.getCatalog().handleExtraActions(Uri.parse("narr8://serial/s2")));
        idle();
        // The serial list's header opens the serial's page.
        GlobalMode.FRAGMENT_SERIAL_LIST.getExFragment().getView().findViewById(R.id.img_cover).performClick();
        idle();
        final View page = GlobalMode.FRAGMENT_SERIAL.getExFragment().getView();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return labelled(page, "$2.79 a month") != null;
            }
        });
        // The button's label is the store price followed by "a month".
        labelled(page, "$2.79 a month").performClick();
        idle();
        Dialog offer = ShadowDialog.getLatestDialog();
        // buy is given the dialog's view and the OK text to press.
        buy(offer.getWindow().getDecorView(), activity.getString(R.string.COMMON_OK));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Episode e6 counting as purchased is the sign that the subscription was granted.
                return user().isEpisodePurchased(Narr8Utils.findEpisode("e6"));
            }
        });
        String dialog = AppStart.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(dialog, dialog.contains(activity.getString(R.string.IAB_SUBSCR_RECIEVED)));
        // Looked up among subs purchases, the type it was registered with.
        assertTrue(owned("subs").contains(activity.getPackageName() + ".serial_s2"));
    }
}
