/*
 * Base for the bank tests. Before each test it starts the server, stocks the store service with
 * two NARR packs, gives the server the store's public key, launches the app from its splash, signs
 * in and opens the bank. After each test it stops the server and resets the store. Subclasses add
 * store contents through beforeStart and make purchases with buy, which runs the store's buy
 * screen and returns its result to the app. owned reads purchases through the billing interface,
 * refreshBank performs the pull gesture, and idle and waitFor defer to AccountScreens with a
 * 15-second limit.
 */
package me.narr8.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingStoreActivity;
import com.android.vending.billing.BillingStoreService;
import com.android.vending.billing.IInAppBillingService;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import me.narr8.android.AccountScreens;
import me.narr8.android.AppStart;
import me.narr8.android.FullSplash;
import me.narr8.android.dev.R;
import me.narr8.android.fragment.ContainerActivity;
import me.narr8.extended.classes.ExActivity;
import me.narr8.stubserver.StubServer;
import me.narr8.utils.IGetObjectController;

/** Signed in on the bank screen, with two NARR packs in the store: what the bank tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class BankScreen {

    /**
     * Set by startSignedIn to the ContainerActivity reached after the splash, and used by buy,
     * refreshBank and subclasses.
     */
    Activity activity;

    @Before
    public void startSignedIn() throws Exception {
        AppStart.startServer();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Prices are in micros, so 3990000 is 3.99 USD, matching the "$3.99" label the bank is
        // waited on below.
        BillingStoreService.putProduct(pkg + ".narrs_500", "inapp", "$3.99", 3990000, "USD", "500 NARRs");
        BillingStoreService.putProduct(pkg + ".narrs_100", "inapp", "$0.99", 990000, "USD", "100 NARRs");
        // Set before launch so that purchases can be verified from the start; BankRestoreTest
        // clears the key and sets it again.
        StubServer.setStoreKey(storeKey());
        // Runs before the launch, so anything put in the store is there when the app starts.
        beforeStart(pkg);
        Intent launch = new Intent(Intent.ACTION_MAIN)
                .setClassName(RuntimeEnvironment.getApplication(), FullSplash.class.getName());
        // Follows the activities started from the splash until a ContainerActivity is reached, for
        // up to 60 seconds.
        activity = AppStart.follow(launch, ContainerActivity.class, 60000);
        activity.findViewById(R.id.btn_login_l).performClick();
        idle();
        ((TextView) activity.findViewById(R.id.txt_email)).setText("reader@example.com");
        ((TextView) activity.findViewById(R.id.txt_password)).setText("secret");
        activity.findViewById(R.id.btn_signin).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ExActivity.AUTHORIZED;
            }
        });
        activity.findViewById(R.id.ll_authorized_l).performClick();
        idle();
        activity.findViewById(R.id.btn_bank).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The $3.99 label appears only once the store's products are loaded into the bank
                // list.
                return AppStart.texts(activity.getWindow().getDecorView()).contains("$3.99");
            }
        });
    }

    @After
    public void stop() {
        StubServer.stop();
        BillingStoreService.reset();
    }

    /** What a test puts in the store before the app starts. */
    void beforeStart(String pkg) {
    }

    /** The bank's pull to refresh: products reloaded and purchases restored. */
    void refreshBank() {
        // The touches go to the list tagged "iab" inside the iab_list view.
        PullToRefreshListView list = (PullToRefreshListView) activity.findViewById(R.id.iab_list).findViewWithTag("iab");
        long t = android.os.SystemClock.uptimeMillis();
        // The gesture is a down at y 10, then ten moves of 69 px, 10 ms apart, reaching y 700,
        // then an up at 120 ms. That makes a downward pull of 690 pixels released at the end.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, 10 + 69 * i, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, 700, 0));
    }

    static me.narr8.models.UserModel user() {
        return IGetObjectController.getInstance().getUser();
    }

    static PublicKey storeKey() throws Exception {
        // The service's key is Base64 text of an X.509-encoded RSA key.
        return KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.decode(BillingStoreService.getPublicKey(), Base64.DEFAULT)));
    }

    /** What the store says this app owns. */
    static List<String> owned() {
        return owned("inapp");
    }

    static List<String> owned(String type) {
        try {
            IInAppBillingService store = IInAppBillingService.Stub.asInterface(
                    Robolectric.setupService(BillingStoreService.class).onBind(null));
            // Calls getPurchases with API version 3 and a null continuation token; the owned SKUs
            // come from INAPP_PURCHASE_ITEM_LIST.
            return store.getPurchases(3, RuntimeEnvironment.getApplication().getPackageName(), type, null)
                    .getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        } catch (android.os.RemoteException e) {
            // A RemoteException becomes an unchecked exception, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** Clicks the button labelled so, and plays the store's part: its buy screen and the result. */
    void buy(String label) throws Exception {
        // Searches the whole window for a view whose text equals the label exactly.
        buy(activity.getWindow().getDecorView(), label);
    }

    void buy(View screen, String label) throws Exception {
        buy(find(screen, label));
    }

    void buy(View button) throws Exception {
        // performClick returns false when the view has no click listener, so the assert proves the
        // button was wired.
        assertTrue(button.performClick());
        // The app starts the buy flow through an IntentSender for a result, and that request
        // appearing shows the click was handled.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).getLastIntentSenderRequest() != null;
            }
        });
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // Sending the request starts the store's activity, whose intent is taken from the
        // application's started activities.
        request.send();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity buyScreen = Robolectric.buildActivity(BillingStoreActivity.class, store).setup().get();
        // The buy screen's result code and intent go back with the original request code, as the
        // system would deliver them.
        shadowOf(activity).callOnActivityResult(request.requestCode, shadowOf(buyScreen).getResultCode(),
                shadowOf(buyScreen).getResultIntent());
    }

    /** The shown text view whose text holds this text. */
    static View labelled(View v, String text) {
        // Hidden views and everything under them are skipped. The match is on a substring, so
        // "$0.99" finds any longer label that holds it.
        if (v.getVisibility() != View.VISIBLE || !v.isShown())
            return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = labelled(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
    static View find(View v, String text) {
        // Unlike labelled, this needs an exact match, ignores visibility, and returns the first
        // match in depth-first order.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    static void idle() {
        AccountScreens.idle();
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Every wait in the bank tests gives up after 15 seconds.
        AccountScreens.waitFor(done, 15000);
    }
}
