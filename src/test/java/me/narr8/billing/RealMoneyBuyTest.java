/*
 * Buys an episode and a package for money from their pages' buttons while the store answers paid,
 * then reopens the bank so a restore runs. beforeStart registers both store products under the
 * app's package before the screen starts, so their prices are there from the first price load.
 * Along the way it checks the price cache: a changed store price is ignored until the cached
 * entry's date preference is zeroed. The restore must mark the episode, still owned in the store,
 * as verified for user u1, while both products stay owned.
 */
package me.narr8.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.BillingStoreService;

import java.util.concurrent.Callable;

import org.junit.Test;

import me.narr8.android.catalog.CatalogNet;
import me.narr8.android.dev.R;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.models.Episode;
import me.narr8.utils.Narr8Utils;
import me.narr8.utils.Utils;

/**
 * An episode and a package bought for money from their buttons, which show the store's prices (kept
 * a day); a later restore gets the server's yes for the granted episode and marks it verified.
 */
public class RealMoneyBuyTest extends BankScreen {

    @Override
    void beforeStart(String pkg) {
        // Each price is given as text and in micros: 890000 micros is 0.89.
        BillingStoreService.putProduct(pkg + ".episode_e2", "inapp", "$0.89", 890000, "USD", "The Stairs");
        BillingStoreService.putProduct(pkg + ".package_p1", "inapp", "$1.39", 1390000, "USD", "Starter pack");
    }

    @Test
    public void episodeAndPackageBoughtForMoney() throws Exception {
        BillingStoreService.setAnswersPaid(true);
        // The episode from its page, whose buy button shows the store's price.
        assertTrue(GlobalMode.getCatalog().handleExtraActions(Uri.parse("narr8://episode/e2")));
        final View page = activity.getWindow().getDecorView();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return labelled(page, "$0.89") != null;
            }
        });
        // Looked up once its price label shows, and kept for the purchase made after the price
        // change.
        final View buyEpisode = labelled(page, "$0.89");
        final Episode e2 = Narr8Utils.findEpisode("e2");
        // The store's price is kept a day: a changed one is taken only once the cached one is older.
        BillingStoreService.putProduct(activity.getPackageName() + ".episode_e2", "inapp", "$0.79", 790000, "USD", "The Stairs");
        CatalogNet.loadCatalogMarketPrices();
        // A fixed sleep instead of waitFor, because the check is that nothing changes, so there is
        // no condition to wait for.
        Thread.sleep(500);
        assertEquals("$0.89", e2.getIabInfo().getPriceString());
        // Zeroing the stored date under this key makes the cached price look old, so the next load
        // takes $0.79.
        Utils.getSharedPreferecesEditor().putInt("epMarketDate_e2USD0.99", 0).commit();
        CatalogNet.loadCatalogMarketPrices();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return e2.getIabInfo().getPriceString().equals("$0.79");
            }
        });
        buy(buyEpisode);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return user().isEpisodePurchased(e2);
            }
        });
        // Unlike the NARR pack in BankTest, the episode is not consumed, so it stays owned after
        // being granted.
        assertTrue(owned().contains(activity.getPackageName() + ".episode_e2"));

        // The package from its page, opened from the profile: all its episodes granted.
        activity.findViewById(R.id.ll_authorized_l).performClick();
        idle();
        assertTrue(GlobalMode.getCatalog().handleExtraActions(Uri.parse("narr8://package/p1")));
        idle();
        TextView buyPack = activity.findViewById(R.id.btn_buyForReal);
        assertTrue(buyPack.getText().toString(), buyPack.getText().toString().contains("$1.39"));
        buy(buyPack);
        // The package grants its episodes, so e6 turning purchased shows the package purchase was
        // applied.
        final Episode e6 = Narr8Utils.findEpisode("e6");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return user().isEpisodePurchased(e6);
            }
        });

        // Restore: the episode, still owned in the store, is granted again and marked verified.
        activity.findViewById(R.id.ll_authorized_l).performClick();
        idle();
        activity.findViewById(R.id.btn_bank).performClick();
        // Opening the bank and refreshing it is what makes the restore run here.
        refreshBank();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The isVerified_ setting for the episode's product id holds the user id once the
                // server has confirmed it.
                return "u1".equals(Utils.getSettingStringByKey("isVerified_" + activity.getPackageName() + ".episode_e2", ""));
            }
        });
        // Both the episode and the package stay owned, because neither was consumed.
        assertEquals(2, owned().size());
    }
}
