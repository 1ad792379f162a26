/*
 * Holds billing constants and the BillingItem model. ResponseCode maps the store's integers to
 * enum values by position. priceComparer sorts items by the server's price, with items that have
 * no price last. A BillingItem is filled in two steps: from the server's product JSON in the
 * constructor, then from the store's SKU details through setData.
 */
package me.narr8.billing;

import java.util.Comparator;

import me.narr8.models.NarrMedia;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-app billing constants and the item a purchase is made for.
 */
public class BillingConsts {

	/**
	 * The store's in-app billing response codes, in code order (0 = RESULT_OK); the texts are in
	 * BillingUtils.getResponseDesc.
	 */
	public enum ResponseCode {
		/**
		 * Declaration order is the code value that valueOf(int) relies on, so new constants can
		 * only go at the end.
		 */
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR,
		RESULT_ITEM_ALREADY_OWNED,
		RESULT_ITEM_NOT_OWNED;

		/**
		 * A code out of the store's range, such as the helper codes of -1000 and below, gives
		 * RESULT_ERROR.
		 */
		public static ResponseCode valueOf(int index) {
			// Looks the code up by position, e.g. 1 gives RESULT_USER_CANCELED, 8 gives
			// RESULT_ITEM_NOT_OWNED, and 9 or -1005 give RESULT_ERROR.
			ResponseCode[] values = ResponseCode.values();
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	/**
	 * Orders items by their narr price, cheapest first; items without one go last.
	 */
	public static Comparator<BillingItem> priceComparer = new Comparator<BillingItem>() {
		@Override
		public int compare(BillingItem left, BillingItem right) {
			Double l = left.getNarrPrice();
			Double r = right.getNarrPrice();
			// e.g. prices 2.0, null and 1.0 sort as 1.0, 2.0, null; two items without a price
			// compare as equal.
			if (l == null || r == null) {
				return l == null ? (r == null ? 0 : 1) : -1;
			}
			return l.compareTo(r);
		}
	};

	/**
	 * A product that can be bought in the store: a NARRs pack from the server's product list, or
	 * an episode, package or subscription built with a null product. The store's data for the SKU
	 * (price, title) comes in later through setData.
	 */
	public static class BillingItem {

		/**
		 * Set by setSku, or by setData when the details carry a productId; null on a new item.
		 */
		private String sku;
		/** The store's id of the product; getMarketId falls back to the sku when it is not set. */
		public String marketId;

		private String name;
		/**
		 * Stays 0 for an item built from a null product.
		 */
		private int narrs;
		private Double narrPrice;

		private String price;
		private String type;
		private String title;
		private String description;

		/**
		 * Set only through setItem; null until then.
		 */
		private NarrMedia item;

		private boolean saveRawData = false;
		/**
		 * Nothing in this class fills it; callers set it through setRawData.
		 */
		private JSONObject rawData;

		/**
		 * The product needs "narrs"; "name" and "price" (the price the server keeps for the pack,
		 * shown while the store's is unknown) are optional. A null product gives an empty item to
		 * be filled by the caller.
		 *
		 * @throws JSONException when the product has no numeric "narrs"
		 */
		public BillingItem(JSONObject product) throws JSONException {
			if (product != null) {
				// getInt throws when "narrs" is missing or not numeric, so the constructor fails
				// before it has read anything else.
				narrs = product.getInt("narrs");
				name = product.optString("name", null);
				// Both checks are needed: a missing key and an explicit JSON null each leave
				// narrPrice null instead of making getDouble throw.
				if (product.has("price") && !product.isNull("price")) {
					narrPrice = product.getDouble("price");
				}
			}
		}

		/**
		 * Takes the store's details of the SKU, as getSkuDetails returns them.
		 */
		public void setData(JSONObject details) {
			// A missing key passes null, so price, type, title and description that are absent
			// from the details are cleared, while a missing productId leaves the sku as it was.
			setData(details.optString("price", null), details.optString("type", null), details.optString("title", null),
					details.optString("description", null), details.optString("productId", null));
		}

		/**
		 * An empty or null productId keeps the current sku.
		 */
		public void setData(String price, String type, String title, String description, String productId) {
			// All four fields are overwritten, with null where null was passed.
			this.price = price;
			this.type = type;
			this.title = title;
			this.description = description;
			if (productId != null && productId.length() > 0) {
				this.sku = productId;
			}
		}

		public String getSku() {
			return sku;
		}

		public void setSku(String sku) {
			this.sku = sku;
		}

		public String getMarketId() {
			return marketId != null ? marketId : sku;
		}

		/** The server's name of the pack, else the store's title. */
		public String getName() {
			return name != null ? name : title;
		}

		public int getNarrs() {
			return narrs;
		}

		/** The price from the server's product, or null when it gave none. */
		public Double getNarrPrice() {
			return narrPrice;
		}

		/** The store's price text, null until the store's details are set. */
		public String getPrice() {
			return price;
		}

		public NarrMedia getItem() {
			return item;
		}

		public void setItem(NarrMedia item) {
			this.item = item;
		}

		/** Whether the store's details are kept whole as raw data, as the price refresh reads them. */
		public boolean isSaveRawData() {
			return saveRawData;
		}

		public void setSaveRawData(boolean saveRawData) {
			this.saveRawData = saveRawData;
		}

		public JSONObject getRawData() {
			return rawData;
		}

		public void setRawData(JSONObject rawData) {
			this.rawData = rawData;
		}

		@Override
		public String toString() {
			// Shows the market id as getMarketId resolves it, so it falls back to the sku when
			// marketId is unset.
			return "BillingItem{sku=" + sku + ", marketId=" + getMarketId() + ", narrs=" + narrs + ", price=" + price
					+ ", type=" + type + ", description=" + description + "}";
		}
	}
}
