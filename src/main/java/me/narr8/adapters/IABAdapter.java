/*
 * Lists in-app purchase offers, with a free-narrs entry first on phones, followed by billing items
 * sorted by price. getView fills a row according to the entry. A billing item shows its price
 * label on the buy button; on a tablet inside ContainerActivity, the button also carries the item
 * name on a catalog background, and elsewhere the name goes in a title label. The free entry's
 * button opens the offers through FreeGoldController and passes along the listener given to the
 * constructor.
 */
package me.narr8.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import me.narr8.android.dev.R;
import me.narr8.android.fragment.ContainerActivity;
import me.narr8.billing.BillingConsts;
import me.narr8.billing.BillingHelper;
import me.narr8.billing.BillingUtils;
import me.narr8.extended.classes.ExActivity;
import me.narr8.utils.Constants;
import me.narr8.utils.freegold.FreeGoldController;

public class IABAdapter extends BitmapClearableAdapter {

	/**
	 * Read on every bind, so a listener set later applies to rows bound after that.
	 */
	public View.OnClickListener onClick;

	private ArrayList<BillingConsts.BillingItem> items = new ArrayList<BillingConsts.BillingItem>();
	private BillingHelper billingHelper;
	private FreeNarrsItem freeNarrsItem;
	private FreeGoldController.OfferCompleteListener offerCompleteListener;

	public IABAdapter(ArrayList<BillingConsts.BillingItem> items, BillingHelper billingHelper, FreeGoldController.OfferCompleteListener offerCompleteListener) {
		if (Constants.DeviceType.PHONE.isCurrentDeviceType()) {
			// The free-narrs marker exists only on phones, and when present it moves every billing
			// item one position down.
			freeNarrsItem = new FreeNarrsItem();
		}

		// Items are copied into this adapter's own list, so the sort below does not reorder the
		// caller's list; a null argument leaves the list empty.
		this.items.clear();
		if (items != null) {
			this.items.addAll(items);
		}

		this.billingHelper = billingHelper;
		this.offerCompleteListener = offerCompleteListener;

		if (items != null) {
			Collections.sort(this.items, BillingConsts.priceComparer);
		}
	}

	@Override
	public View getView(int position, View inView, ViewGroup inParent) {
		Object item = getItem(position);
		inView = inflate(inView, R.layout.iab_row_view);
		inView.setTag(item);

		Button btn_buy = (Button) inView.findViewById(R.id.btn_buy);

		if (item instanceof BillingConsts.BillingItem) {
			BillingConsts.BillingItem bi = (BillingConsts.BillingItem) item;

			// The price label depends on both the billing service and the item.
			String label = BillingUtils.getPriceLabel(billingHelper.getBillingService(), bi);

			btn_buy.setText(label);
			btn_buy.setOnClickListener(onClick);
			btn_buy.setTag(item);

			if (ExActivity.lastActivity instanceof ContainerActivity && Constants.DeviceType.TABLET.isCurrentDeviceType()) {
				btn_buy.setBackgroundResource(R.drawable.custom_button_catalog_tablet_green);
				btn_buy.setText(bi.getName() + " - " + label);
			} else {
				// Outside the tablet catalog, the button wraps its content and the item name moves
				// to the title label beside it.
				btn_buy.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				btn_buy.setBackgroundResource(R.drawable.custom_button_green);
				inView.findViewById(R.id.lbl_title).setVisibility(View.VISIBLE);
				((TextView) inView.findViewById(R.id.lbl_title)).setText(bi.getName());
			}
		} else if (item instanceof FreeNarrsItem) {
			String label = getString(R.string.FREE_NARRS);

			btn_buy.setText(label);
			btn_buy.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					FreeGoldController.getInstance().showOffers(offerCompleteListener);
				}
			});
			btn_buy.setTag(item);

			btn_buy.setBackgroundResource(R.drawable.custom_button_signup_green);
			// The free entry has a full-width button and no title.
			btn_buy.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			inView.findViewById(R.id.lbl_title).setVisibility(View.GONE);
		}

		return inView;
	}

	@Override
	public int getCount() {
		// Counts the billing items plus one for the free entry: 4 items on a phone give 5 rows,
		// and 4 on a tablet give 4.
		return items == null ?
				((freeNarrsItem == null) ?
						0 :
						1) :
				items.size() + ((freeNarrsItem == null) ? 0 : 1);
	}

	@Override
	public Object getItem(int position) {
		Object result;

		// On a phone position 0 is the free entry and position 3 maps to items[2]; a position out
		// of range returns null, which getView leaves without setting a label.
		if (position == 0 && freeNarrsItem != null) {
			result = freeNarrsItem;
		} else {
			result = null;
			if (position > 0 && freeNarrsItem != null) {
				position--;
			}
			if (position < items.size() && position >= 0) {
				result = items.get(position);
			}
		}

		return result;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public void setItems(ArrayList<BillingConsts.BillingItem> items) {
		// Unlike the constructor, this keeps the given list itself and sorts it in place, so the
		// caller's list is reordered.
		this.items = items;
		if (items != null) {
			Collections.sort(items, BillingConsts.priceComparer);
		}
		notifyDataSetChanged();
	}

	/**
	 * An empty marker type that getView and getItem recognise by identity and instanceof.
	 */
	private class FreeNarrsItem {

	}
}
