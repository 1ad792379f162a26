/*
 * Checks the billing model objects on their own, without a screen. A BillingItem is built from a
 * server product and then filled in with store details, the price comparator sorts items,
 * ResponseCode maps numbers, BillingResult formats its text and Purchase parses the store's
 * purchase JSON. Each test builds its own objects, so the tests share no state.
 */
package me.narr8.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import me.narr8.billing.BillingConsts.BillingItem;
import me.narr8.billing.BillingConsts.ResponseCode;
import me.narr8.models.BillingResult;
import me.narr8.models.Purchase;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Billing items from the server's product list and the store, purchases and response codes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BillingItemsTest {

    @Test
    public void serverProductThenStoreDetailsGiveTheLabel() throws Exception {
        // The server product supplies narrs, the name and a narr price, and the sku set next
        // becomes the market id.
        BillingItem item = new BillingItem(new JSONObject("{\"bundle\":\"narrs_100\",\"narrs\":100,\"name\":\"100 NARRs\",\"price\":1.5}"));
        item.setSku("me.narr8.narrs_100");
        assertEquals(100, item.getNarrs());
        assertEquals("100 NARRs", item.getName());
        assertEquals("me.narr8.narrs_100", item.getMarketId());
        // no store price yet: the stored narr price is shown
        assertEquals("1.5", BillingUtils.getPriceLabel(null, item));

        // Once store details are attached, their price string replaces the narr price in the
        // label, while the name still comes from the server product.
        item.setData(new JSONObject("{\"productId\":\"me.narr8.narrs_100\",\"type\":\"inapp\",\"price\":\"$0.99\",\"title\":\"Pack\"}"));
        assertEquals("$0.99", BillingUtils.getPriceLabel(null, item));
        assertEquals("100 NARRs", item.getName());

        try {
            // narrs is required: a product holding only a bundle makes the constructor throw
            // JSONException.
            new BillingItem(new JSONObject("{\"bundle\":\"broken\"}"));
            fail("a product without narrs is malformed");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void emptyItemTakesItsNameAndIdFromTheStoreData() throws Exception {
        // A null product gives an item with no price of any kind, so its label is null.
        BillingItem item = new BillingItem(null);
        assertNull(BillingUtils.getPriceLabel(null, item));
        // Of these store fields, the fifth becomes the market id and the third becomes the name,
        // as the asserts show.
        item.setData("", "inapp", "Episode 1", "", "me.narr8.ep1");
        assertEquals("me.narr8.ep1", item.getMarketId());
        assertEquals("Episode 1", item.getName());
        // A marketId assigned directly wins over the id taken from the store data.
        item.marketId = "market.ep1";
        assertEquals("market.ep1", item.getMarketId());
    }

    @Test
    public void priceComparerSortsCheapestFirstAndUnpricedLast() throws Exception {
        BillingItem cheap = new BillingItem(new JSONObject("{\"narrs\":10,\"price\":1}"));
        BillingItem dear = new BillingItem(new JSONObject("{\"narrs\":100,\"price\":9}"));
        BillingItem unpriced = new BillingItem(new JSONObject("{\"narrs\":50}"));
        List<BillingItem> items = new ArrayList<BillingItem>(Arrays.asList(unpriced, dear, cheap));
        // Prices 1 and 9 sort in ascending order, and the item without a price goes last even
        // though it starts first in the input.
        Collections.sort(items, BillingConsts.priceComparer);
        assertEquals(Arrays.asList(cheap, dear, unpriced), items);
    }

    @Test
    public void responseCodesMapAndHelperCodesAreErrors() {
        assertEquals(ResponseCode.RESULT_OK, ResponseCode.valueOf(0));
        assertEquals(ResponseCode.RESULT_BILLING_UNAVAILABLE, ResponseCode.valueOf(3));
        assertEquals(ResponseCode.RESULT_ITEM_NOT_OWNED, ResponseCode.valueOf(8));
        assertEquals(ResponseCode.RESULT_ERROR, ResponseCode.valueOf(9));
        // Codes with no matching constant, here 9 and the helper code -1005, both map to
        // RESULT_ERROR.
        assertEquals(ResponseCode.RESULT_ERROR, ResponseCode.valueOf(-1005));

        BillingResult result = new BillingResult(3, "Unable to buy item");
        assertTrue(result.isFailure());
        // toString gives the message followed by "(response: code:description)", for example 3
        // with Billing Unavailable.
        assertEquals("Unable to buy item (response: 3:Billing Unavailable)", result.toString());
        // Code 0 is not a failure, unlike code 3 above.
        assertEquals(false, new BillingResult(0, "Success").isFailure());
    }

    @Test
    public void purchaseKeepsTheStoreTextAndReadsItsFields() throws Exception {
        String json = "{\"orderId\":\"GPA.1\",\"packageName\":\"me.narr8.android.dev\",\"productId\":\"me.narr8.narrs_100\","
                + "\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"tok\"}";
        // The raw JSON text is kept exactly as given, next to the item type and the signature, and
        // each field is read from that text.
        Purchase purchase = new Purchase("inapp", json, "sig");
        assertEquals("inapp", purchase.getItemType());
        assertEquals(json, purchase.getData());
        assertEquals("sig", purchase.getSignature());
        assertEquals("GPA.1", purchase.getOrderId());
        assertEquals("me.narr8.narrs_100", purchase.getSku());
        assertEquals("tok", purchase.getToken());
        try {
            // Text that is not JSON makes the constructor throw JSONException.
            new Purchase("inapp", "not json", "sig");
            fail("unparseable purchase data");
        } catch (JSONException expected) {
        }
    }
}
