/*
 * Runs one long signed-in session on a tablet-sized landscape screen against the stub server: the
 * daily bonus, the notification list, a bank promo code, taps on notifications, linking Facebook,
 * editing the profile, setting the avatar from the picker and the camera, then logging out. Each
 * step acts on views, then polls with waitFor until the screen or the server reflects the change.
 * The server side is checked through call("user/me.json", token) with the token read right after
 * login. The steps depend on their order, since balances (25, then 35) and notification counts (3,
 * then 4) build on the earlier steps.
 */
package me.narr8.android;

import static me.narr8.android.AccountScreens.call;
import static me.narr8.android.AccountScreens.idle;
import static me.narr8.android.AccountScreens.texts;
import static me.narr8.android.AccountScreens.waitAuthorized;
import static me.narr8.android.AccountScreens.waitDialog;
import static me.narr8.android.AccountScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import me.narr8.android.dev.R;
import me.narr8.database.DBHelper;
import me.narr8.dialogs.DialogCamera;
import me.narr8.dialogs.DialogDailyBonus;
import me.narr8.extended.classes.ExActivity;
import me.narr8.models.UserNotify;
import me.narr8.stubserver.StubServer;
import me.narr8.utils.Constants;
import me.narr8.utils.IGetObjectController;

/** The profile on a tablet, reached from the menu's user block after signing in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-mdpi")
public class UserProfileTest {

    /**
     * JUnit runs this after the test even when it fails, so the next test does not find the stub
     * server still running or a Facebook device account still set.
     */
    @After
    public void stopServer() {
        StubServer.stop();
        Session.setDeviceAccount(null, null);
    }

    @Test
    public void profileJobsThenLogOut() throws Exception {
        // The build with NARRs (the first commit's Constants leave them off): daily bonus, bank, money notifications.
        Constants.NARRS_ENABLED = true;
        final Activity activity = AccountScreens.start();
        AccountScreens.login(activity, "reader@example.com", "secret");
        // Later server checks use this copy of the token, because the app clears Constants.TOKEN
        // on logout, as the last asserts show.
        final String token = Constants.TOKEN;
        // The catalog's refresh after signing in asks user/check_bonus: today's bonus (5) is shown and claimed.
        Dialog bonus = waitDialog(null);
        assertTrue(bonus instanceof DialogDailyBonus);
        bonus.findViewById(R.id.btn_claim).performClick();
        // The claim is done once the latest dialog is hidden, that is, once the bonus dialog has
        // closed itself.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // This 25 is the base for the promo step below: adding its 10 NARRs gives the 35 checked
        // there.
        assertEquals(25, IGetObjectController.getInstance().getUser().getBalance());
        activity.findViewById(R.id.ll_authorized_l).performClick();
        idle();
        // The notification list is found by its "notif" tag inside notif_list and unwrapped to its
        // inner ListView. It is final so the anonymous Callables can read it.
        final ListView notifications = ((PullToRefreshListView) activity.findViewById(R.id.notif_list)
                .findViewWithTag("notif")).getRefreshableView();
        // The list fills asynchronously, so the test polls until all three notifications are in
        // the adapter.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return notifications.getCount() == 3;
            }
        });
        // The whole screen's text is passed as the assert message, so a failure shows what was
        // actually on screen.
        String screen = AppStart.texts(activity.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Demo Reader") && screen.contains("reader@example.com"));
        assertTrue(screen, screen.contains("Mira wants to be your friend"));
        // The three notifications shown are also the three stored in the local database.
        assertEquals(3, DBHelper.getUserNotifyDAO().getAllNotify().size());

        // Promo code in the bank: the server adds 10 NARRs, the dialog says +10 and the balance shows 35.
        activity.findViewById(R.id.btn_bank).performClick();
        idle();
        TextView promo = (TextView) activity.findViewById(R.id.txt_promo);
        promo.setText("WELCOME10");
        activity.findViewById(R.id.btn_promo).performClick();
        Dialog promoDialog = waitDialog();
        assertTrue(texts(promoDialog), texts(promoDialog).contains("+10 NARRs"));
        // The balance label is looked up inside iab_list, the bank's list, rather than in the
        // whole activity.
        assertEquals("35", ((TextView) activity.findViewById(R.id.iab_list).findViewById(R.id.lbl_balance)).getText().toString());
        assertEquals(35, call("user/me.json", token).getJSONObject("user").getInt("balance"));
        promoDialog.dismiss();
        // The same code is entered a second time and must be refused with an "already been used"
        // message.
        promo.setText("WELCOME10");
        activity.findViewById(R.id.btn_promo).performClick();
        Dialog used = waitDialog();
        assertTrue(texts(used), texts(used).contains("already been used"));
        used.dismiss();

        // Pull to refresh brings the promo's notification; a tap on it opens the money dialog.
        activity.findViewById(R.id.ll_authorized_l).performClick();
        idle();
        // Pulling to refresh fetches the notification the promo created, which takes the count
        // from 3 to 4.
        AppStart.pull(activity.findViewById(R.id.notif_list).findViewWithTag("notif"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return notifications.getCount() == 4;
            }
        });
        // The tap picks the notification by type, not by position, so it still works whatever
        // order the new item is listed in.
        tap(notifications, UserNotify.Type.NARRS_GET);
        Dialog money = waitDialog(used);
        assertTrue(texts(money), texts(money).contains("10"));
        money.dismiss();
        tap(notifications, UserNotify.Type.DBONUS);
        Dialog bonusAgain = waitDialog(money);
        assertTrue(bonusAgain instanceof DialogDailyBonus);
        bonusAgain.dismiss();
        activity.findViewById(R.id.ll_authorized_l).performClick();
        idle();

        // Connect Facebook, then turn its share flag on.
        Session.setDeviceAccount("fb-reader", "fb-token");
        // With the device account set just before, connecting goes through without a login screen.
        // The share button becomes visible only once the account is linked.
        activity.findViewById(R.id.btn_connectFb).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.btn_shareFb).getVisibility() == View.VISIBLE;
            }
        });
        // Tapping share selects the button, and the server records the flag as "timeline", which
        // is checked below.
        activity.findViewById(R.id.btn_shareFb).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.btn_shareFb).isSelected();
            }
        });
        JSONObject me = call("user/me.json", token).getJSONObject("user");
        assertTrue(me.toString(), me.getJSONObject("accounts").has("facebook"));
        assertEquals("timeline", me.getJSONArray("flags").getString(0));

        // Edit: a taken email shows the field error, then a new name is saved.
        activity.findViewById(R.id.btn_edit).performClick();
        idle();
        ((TextView) activity.findViewById(R.id.edit_email)).setText("mira@example.com");
        // The email belongs to another user, so the save fails with the ERROR_UNIQ message
        // formatted with the email field's name.
        activity.findViewById(R.id.btn_user_send).performClick();
        Dialog taken = waitDialog();
        assertTrue(texts(taken), texts(taken).contains(String.format(activity.getString(R.string.ERROR_UNIQ),
                activity.getString(R.string.FORM_EMAIL))));
        taken.dismiss();
        ((TextView) activity.findViewById(R.id.edit_email)).setText("reader@example.com");
        ((TextView) activity.findViewById(R.id.edit_name)).setText("Reader Two");
        // The email is first put back to the user's own address, because sending the taken one
        // again would only repeat the error.
        activity.findViewById(R.id.btn_user_send).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Reader Two".equals(((TextView) activity.findViewById(R.id.lbl_name)).getText().toString());
            }
        });
        assertEquals("Reader Two", call("user/me.json", token).getJSONObject("user").getString("name"));

        // Picture from the picker: the chosen image goes up as a PNG and becomes the avatar.
        activity.findViewById(R.id.btn_select_picture).performClick();
        // The app's own restarts of its screen sit in the same queue: take the chooser.
        final List<ShadowActivity.IntentForResult> chooser = new ArrayList<ShadowActivity.IntentForResult>();
        // The queue of started activities also holds the app's own screen restarts. Each poll
        // takes one entry and keeps it only if it is the chooser. A final list is used because the
        // anonymous class cannot assign a local variable.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
                if (next != null && Intent.ACTION_CHOOSER.equals(next.intent.getAction()))
                    chooser.add(next);
                return !chooser.isEmpty();
            }
        });
        Uri picked = Uri.parse("content://media/picked.png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 900x900 bitmap compressed to PNG gives the bytes the picked image will return.
        Bitmap.createBitmap(900, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] pngBytes = png.toByteArray();
        // The supplier builds a new stream on each call, so every read of the URI starts at the
        // first byte.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked, new Supplier<InputStream>() {
            public InputStream get() {
                return new ByteArrayInputStream(pngBytes);
            }
        });
        // The result is delivered against the chooser's own request, with the picked URI as its
        // data.
        shadowOf(activity).receiveResult(chooser.get(0).intent,
                Activity.RESULT_OK, new Intent().setData(picked));
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The upload is done once the server's small avatar image lives under an
                // "avatars/" path.
                return AccountScreens.call("user/me.json", token).getJSONObject("user")
                        .getJSONObject("image").getString("small").contains("avatars/");
            }
        });
        // The token is saved so the camera step can show that the avatar changed again.
        final String pickerToken = imageToken(token);
        // A picker that answers with no picture: an error dialog, not a crash.
        activity.findViewById(R.id.btn_select_picture).performClick();
        Dialog before = ShadowDialog.getLatestDialog();
        // The chooser's intent from the first pick is reused, but with null data, which must
        // produce the ERROR dialog.
        shadowOf(activity).receiveResult(chooser.get(0).intent, Activity.RESULT_OK, null);
        Dialog noPicture = waitDialog(before);
        assertTrue(texts(noPicture), texts(noPicture).contains(activity.getString(R.string.ERROR)));
        noPicture.dismiss();

        // Camera: the dialog's preview starts the camera, its button takes the picture, uploaded as the avatar.
        activity.findViewById(R.id.btn_from_camera).performClick();
        final Dialog camera = waitDialog(taken);
        assertTrue(camera instanceof DialogCamera);
        SurfaceView preview = EpisodeJobs.find(camera.getWindow().getDecorView(), SurfaceView.class);
        // The preview's holder is Robolectric's fake, so calling surfaceCreated on each registered
        // callback is what starts the camera.
        for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
            c.surfaceCreated(preview.getHolder());
        EpisodeJobs.find(camera.getWindow().getDecorView(), Button.class).performClick();
        // The camera step is complete when its dialog has closed and the server's image token
        // differs from the one saved after the picker upload.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !camera.isShowing() && !pickerToken.equals(imageToken(token));
            }
        });

        // Log out: no token, the anonymous user, back to the catalog's sign-in menu.
        activity.findViewById(R.id.btn_logout).performClick();
        // Logging out is asserted in three ways: no token, the AUTHORIZED flag off, and the
        // unauthorized block visible again.
        waitAuthorized(false);
        assertEquals(null, Constants.TOKEN);
        assertFalse(ExActivity.AUTHORIZED);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_unathorized).getVisibility());
    }

    /** The server's image_file_token changes with each avatar it takes. */
    private static String imageToken(String token) throws Exception {
        JSONArray elements = AccountScreens.call("user/me.json", token).getJSONArray("elements");
        // The token is read from a fixed position (index 2) of the server's elements array, so a
        // change in that array's order would break this lookup.
        return elements.getJSONObject(2).getString("value");
    }

    /**
     * Scans the adapter in order and clicks a freshly built row view for the first item of the
     * given type. If no item matches, it fails the test.
     */
    private static void tap(ListView list, UserNotify.Type type) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((UserNotify) list.getAdapter().getItem(i)).getType() == type) {
                list.getAdapter().getView(i, null, list).performClick();
                return;
            }
        throw new AssertionError("no " + type);
    }
}
