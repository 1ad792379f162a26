/*
 * Checks that a purchase credits NARRs only after the server verifies it with the store's key, and
 * how the bank's refresh restores owned purchases. With no key on the server, a bought 100-NARR
 * pack stays owned and the balance is unchanged. With the key back, a refresh verifies it, adds
 * 100 and consumes it. A second purchase of the same SKU, made again without the key, is left
 * owned and uncredited by the next refresh.
 */
package me.narr8.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.android.vending.billing.BillingStoreService;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import me.narr8.android.AccountScreens;
import me.narr8.android.dev.R;
import me.narr8.stubserver.StubServer;

/** A purchase counts only on the server's yes; the restore verifies what is owned, once per user. */
public class BankRestoreTest extends BankScreen {

    @Test
    public void onlyServerYesGrantsAndRestoreSkipsVerifiedSkus() throws Exception {
        final int balance = user().getBalance();
        // The store answers the buy as paid, so any refusal comes from the server.
        BillingStoreService.setAnswersPaid(true);
        // With no key, the server does not confirm the purchase, which is why the first buy must
        // leave the balance as it was.
        StubServer.setStoreKey(null);
        buy("$0.99");
        settle();
        assertEquals(1, owned().size());
        assertEquals(balance, user().getBalance());

        // Restore (the bank's refresh): verified by the server now, then consumed and marked.
        StubServer.setStoreKey(storeKey());
        refreshBank();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return user().getBalance() == balance + 100 && owned().isEmpty();
            }
        });

        // A purchase of a SKU this user already verified is left alone by the restore.
        StubServer.setStoreKey(null);
        buy("$0.99");
        settle();
        StubServer.setStoreKey(storeKey());
        refreshBank();
        settle();
        assertEquals(1, owned().size());
        assertEquals(balance + 100, user().getBalance());
    }

    /** Lets the server's answer arrive and be handled. */
    private static void settle() throws Exception {
        // A fixed 1.5-second idle, used where the expected outcome is that nothing changes, so
        // there is no condition to wait for.
        AccountScreens.idle(1500);
    }
}
