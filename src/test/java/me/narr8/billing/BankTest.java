/*
 * Drives the bank screen through an unpaid NARR pack purchase, then a paid one, then the
 * free-narrs offer wall, checking the balance, the owned items and the dialogs after each step.
 * BillingStoreService answers unpaid until setAnswersPaid(true) is called, so the unpaid checks
 * must run before that call. Verification and consumption finish asynchronously, so waitFor is
 * handed conditions that only hold once the server's answer has been applied.
 */
package me.narr8.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.android.vending.billing.BillingStoreService;
import com.tapjoy.TapjoyConnect;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import me.narr8.android.AppStart;
import me.narr8.android.dev.R;

/** The bank: NARR packs sorted with store prices; a buy unpaid, then paid; free narrs. */
public class BankTest extends BankScreen {

    @Test
    public void unpaidBuyChangesNothingPaidBuyIsVerifiedAndConsumed() throws Exception {
        String screen = AppStart.texts(activity.getWindow().getDecorView());
        // The screen text must list the pack, then its price, then the next pack: 100 NARRs, then
        // $0.99, then 500 NARRs. That shows the packs are sorted by price, with each store price
        // beside its own pack.
        assertTrue(screen, screen.indexOf("100 NARRs") < screen.indexOf("$0.99")
                && screen.indexOf("$0.99") < screen.indexOf("500 NARRs"));
        // Final so the anonymous Callables below can compare against it.
        final int balance = user().getBalance();
        buy("$0.99");
        idle();
        // Kept so the second buy can be shown to launch a fresh store intent instead of being held
        // up by the unpaid first one.
        ShadowActivity.IntentSenderRequest first = shadowOf(activity).getLastIntentSenderRequest();
        // An unpaid buy credits nothing and leaves nothing owned in the store.
        assertEquals(balance, user().getBalance());
        assertTrue(owned().isEmpty());
        buy("$3.99");
        assertTrue(first != shadowOf(activity).getLastIntentSenderRequest());

        // Paid: the server verifies the store's signature, then the balance, the dialog, the consume.
        BillingStoreService.setAnswersPaid(true);
        // Remembered so the check below can tell that a new dialog appeared for this purchase.
        Dialog before = ShadowDialog.getLatestDialog();
        buy("$0.99");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Both must hold: 100 NARRs credited, and the pack consumed so that owned() is
                // empty again.
                return user().getBalance() == balance + 100 && owned().isEmpty();
            }
        });
        Dialog money = ShadowDialog.getLatestDialog();
        assertTrue(money != before && money.isShowing());
        assertTrue(AppStart.texts(money.getWindow().getDecorView()).contains("100 NARRs"));
        assertEquals(String.valueOf(balance + 100), ((TextView) activity.findViewById(R.id.lbl_balance)).getText().toString());

        // Free narrs: the offer wall opens for this user; on its close the balance is fetched again.
        money.dismiss();
        final TextView label = (TextView) activity.findViewById(R.id.lbl_balance);
        // Cleared so that the wait below succeeds only once the balance has been fetched again and
        // written back.
        label.setText("");
        find(activity.getWindow().getDecorView(), activity.getString(R.string.FREE_NARRS)).performClick();
        // The offer wall is connected with the logged-in user's id.
        assertEquals("u1", TapjoyConnect.getTapjoyConnectInstance().getUserID());
        assertEquals(1, TapjoyConnect.getTapjoyConnectInstance().getShownOfferWalls().size());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return label.getText().toString().equals(String.valueOf(balance + 100));
            }
        });
    }
}
