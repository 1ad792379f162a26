/*
 * Builds a reusable pop-up with a title, a description, yes/no buttons, an optional image and
 * separator line, and optionally a caller-supplied button row that can sell a billing product.
 * Constructors and chained setters only store values in fields; onCreate inflates the layout and
 * initializeStartState copies those fields into the views. Every button click goes through
 * cancelListener, which runs the matching callback or billing action and then cancels the dialog.
 * When a BillingHelper is given, loadProductList fetches the product list if needed and
 * initializeIabProduct fills the description and tags the buy button with the chosen item.
 */
package me.narr8.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import me.narr8.android.catalog.CatalogUtils.OnAbstractItemActionListener;
import me.narr8.android.dev.R;
import me.narr8.billing.BillingConsts.BillingItem;
import me.narr8.billing.BillingHelper;
import me.narr8.billing.BillingUtils;
import me.narr8.extended.classes.ExActivity;
import me.narr8.utils.ActionsWrapper;
import me.narr8.utils.LoadingListener;
import me.narr8.utils.Utils;

public class DialogCustom extends Dialog {
	/**
	 * A null or empty value in any of these four text fields hides the matching label or button
	 * when the dialog is created.
	 */
	private String title = "";
	private String description = "";
	private String title_yes = "";
	private String title_no = "";
	/**
	 * When set, this view replaces the whole buttons container, yes/no included. The billing flow
	 * looks up pb_waiting_second and btn_buy_second inside it, so it must hold those views
	 * whenever a BillingHelper is supplied.
	 */
	private View customButton;
	private boolean showLine = true;
	private boolean showImage = false;
	private ActionsWrapper actionsWrapper;
	
	private View.OnClickListener onClickListener_Yes = null;
	private View.OnClickListener onClickListener_No = null;
	
	private OnAbstractItemActionListener onCreateListener;
	
	/**
	 * Every branch ends in cancel(), so any handled click closes the dialog. The yes/no callbacks
	 * run first, while the dialog is still showing.
	 */
	public View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btn_close)
				cancel();
			else if (id == R.id.btn_yes) {
				if (onClickListener_Yes != null)
					onClickListener_Yes.onClick(v);
				cancel();
			} else if (id == R.id.btn_no) {
				if (onClickListener_No != null)
					onClickListener_No.onClick(v);
				cancel();
			} else if (id == R.id.btn_buy_second) {
				// The buy button's tag is set by initializeIabProduct. A null tag means no product
				// was found, so the click opens the user bank through actionsWrapper, if one was
				// added, instead of starting a purchase.
				if (v.getTag() == null || !(v.getTag() instanceof BillingItem)) {
					if (actionsWrapper != null)
						actionsWrapper.showUserBank();
					cancel();
					return;
				}
		        final BillingItem product = (BillingItem) v.getTag();
		        // The chosen product and the loading listener go to the helper, and the dialog is
		        // then cancelled at the end of onClick.
		        billingHelper.startConsumeRequest(product, loadingListener);
			}
			
			cancel();
		}
	};

	
	/**
	 * A non-null helper switches initializeStartState into the product flow; only the
	 * four-argument constructor sets it.
	 */
	private BillingHelper billingHelper;
	private LoadingListener loadingListener;
	
	/**
	 * Custom dialog.
	 * @param context
	 */
	public DialogCustom(Context context) {
		this(context, "", false);
	}

	/**
	 * Custom dialog.
	 * @param context
	 * @param title
	 */
	public DialogCustom(Context context, String title) {
		this(context, title, false);
	}

	/**
	 * Custom dialog.
	 * @param context
	 * @param title
	 * @param showImage show money icons.
	 */
	public DialogCustom(Context context, String title, boolean showImage) {
		// showImage here decides whether img_custom is visible; the other constructors leave it
		// false unless setShowImage is called.
		super(context);
		this.title = title;
		this.showImage = showImage;
		
	}
	
	/**
	 * Dialog with IAB product.
	 * @param context
	 * @param title
	 * @param billingHelper
	 * @param loadingListener
	 */
	public DialogCustom(Context context, String title, BillingHelper billingHelper, LoadingListener loadingListener) {
		super(context);
		this.title = title;
		this.billingHelper = billingHelper;
		this.loadingListener = loadingListener;
	}
	
	/**
	 * Custom dialog with 2 buttons.
	 * @param context
	 * @param title
	 * @param description
	 * @param title_yes
	 * @param title_no
	 * @param onClickListener_Yes
	 * @param onClickListener_No
	 */
	public DialogCustom(Context context, String title, String description, String title_yes, String title_no, View.OnClickListener onClickListener_Yes, View.OnClickListener onClickListener_No) {
		super(context);
		this.title = title;
		this.description = description;
		this.title_yes = title_yes;
		this.title_no = title_no;
		this.onClickListener_No = onClickListener_No;
		this.onClickListener_Yes = onClickListener_Yes;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this call
		// must stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_custom);

		// Listeners are attached before initializeStartState, which may swap in customButton; the
		// buy button gets its listener later in initializeIabProduct.
		initializeListeners();
		initializeStartState();
		
		// A transparent window background leaves only the layout's own drawn frame visible.
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		// Runs last, so the listener receives a dialog whose views are already filled and can
		// adjust them further.
		if (onCreateListener != null)
			onCreateListener.onItemAction(this);
	}

	public void initializeListeners() {
		// btn_close may be absent from the layout, but btn_yes and btn_no are looked up without a
		// check and must exist.
		if (findViewById(R.id.btn_close) != null)
			findViewById(R.id.btn_close).setOnClickListener(cancelListener);
		findViewById(R.id.btn_yes).setOnClickListener(cancelListener);
		findViewById(R.id.btn_no).setOnClickListener(cancelListener);
	}

	public void initializeStartState() {
		Utils.fixBackgroundRepeat(findViewById(R.id.ll_wrapper));
		
		// Example: setTitle_No("") leaves btn_no hidden, which is how the static helpers below get
		// a single close button.
		if (title != null && !title.equals(""))
			((TextView) findViewById(R.id.lbl_title)).setText(title);
		else
			findViewById(R.id.lbl_title).setVisibility(View.GONE);
		
		if (description != null && !description.equals(""))
			((TextView) findViewById(R.id.lbl_description)).setText(description);
		else
			findViewById(R.id.lbl_description).setVisibility(View.GONE);
		
		if (title_yes != null && !title_yes.equals(""))
			((TextView) findViewById(R.id.btn_yes)).setText(title_yes);
		else
			findViewById(R.id.btn_yes).setVisibility(View.GONE);
		
		if (title_no != null && !title_no.equals(""))
			((TextView) findViewById(R.id.btn_no)).setText(title_no);
		else
			findViewById(R.id.btn_no).setVisibility(View.GONE);
		
		// removeAllViews drops the yes/no buttons configured above, so a custom row fully replaces
		// them.
		if (customButton != null) {
			LinearLayout parent = (LinearLayout) findViewById(R.id.buttons);
			parent.removeAllViews();
			parent.addView(customButton);
		}
		
		// Runs after the custom row is inserted, because loading touches views inside
		// customButton.
		if (billingHelper != null) {
			loadProductList();
		}
    	
		findViewById(R.id.img_custom).setVisibility(showImage ? View.VISIBLE : View.GONE);
		findViewById(R.id.popup_line).setVisibility(!showLine ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * If the helper has no items yet, it loads them, running onPreExec and then onPostExec. If
	 * items are already cached, onPostExec runs at once without a spinner.
	 */
	private void loadProductList() {
		Runnable onPreExec = new Runnable() {
			@Override
			public void run() {
				ProgressBar pbWaiting = (ProgressBar) customButton.findViewById(R.id.pb_waiting_second);
				View btnBuy = customButton.findViewById(R.id.btn_buy_second);
	    		pbWaiting.setVisibility(View.VISIBLE);
	    		btnBuy.setVisibility(View.INVISIBLE);
			}
		};
		
		Runnable onPostExec = new Runnable() {
			@Override
			public void run() {
				// A stored value of 0 falls back to 700. That count is passed to
				// billingHelper.getNear, and the result becomes the button's product.
				int narrs = ExActivity.appDataPreference.getInteger("narrs_bag_default");
				if (narrs == 0)
					narrs = 700;
				
				initializeIabProduct(billingHelper.getNear(narrs));
				// The spinner is hidden and the buy button restored only after the product and
				// description are set.
				ProgressBar pbWaiting = (ProgressBar) customButton.findViewById(R.id.pb_waiting_second);
				View btnBuy = customButton.findViewById(R.id.btn_buy_second);
	    		pbWaiting.setVisibility(View.INVISIBLE);
	    		btnBuy.setVisibility(View.VISIBLE);
			};
		};
		
		if (billingHelper.getBillingItems() == null)
			billingHelper.loadProductList(onPreExec, onPostExec);
		else
			onPostExec.run();
	}
	
	private void initializeIabProduct(BillingItem billingItem) {
		// Reattaches cancelListener and stores the item (possibly null) as the tag that the click
		// handler inspects.
		Button btn_buy = (Button) customButton.findViewById(R.id.btn_buy_second);
		btn_buy.setOnClickListener(cancelListener);
		btn_buy.setTag(billingItem);
		
		// With no product, the description's parent block is hidden and the button is relabelled
		// with the bank title. A click then falls into the showUserBank branch.
		if (billingItem == null) {
    		((View) findViewById(R.id.lbl_description).getParent()).setVisibility(View.GONE);
    		btn_buy.setText(this.getContext().getString(R.string.BANK_TITLE));
    	}
		else {
			String label = BillingUtils.getPriceLabel(billingHelper.getBillingService(), billingItem);
    		// The format string receives the item's narrs count and its price label, and the
    		// result overwrites any description given earlier.
    		description = String.format(ExActivity.lastActivity.getString(R.string.SOCIAL_CONFIRM_PAY_TEXT), billingItem.getNarrs(), label);
    		
			if (description != null && !description.equals("")) {
    			((TextView) findViewById(R.id.lbl_description)).setText(description);
    			findViewById(R.id.lbl_description).setVisibility(View.VISIBLE);
			}
    		else
    			findViewById(R.id.lbl_description).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Force title
	 * @param title
	 */
	public DialogCustom setTitle(String title) {
		// Like the other setters, this only stores a field read by initializeStartState during
		// onCreate. Call it before the dialog is first shown for it to take effect; it returns
		// this for chaining.
		this.title = title;
		return this;
	}
	
	/**
	 * Force description
	 * @param description
	 */
	public DialogCustom setDescription(String description) {
		this.description = description;
		return this;
	}
	
	/**
	 * Set yes title.
	 * @param title_yes
	 */
	public DialogCustom setTitle_Yes(String title_yes) {
		this.title_yes = title_yes;
		
		return this;
	}
	
	/**
	 * Set no title
	 * @param title_no
	 */
	public DialogCustom setTitle_No(String title_no) {
		this.title_no = title_no;
		
		return this;
	}
	
	/**
	 * Set yes button click.
	 * @param onClickListener
	 */
	public DialogCustom setOnClickListener_Yes(View.OnClickListener onClickListener) {
		this.onClickListener_Yes = onClickListener;
		
		return this;
	}
	
	/**
	 * Set no button click
	 * @param onClickListener
	 */
	public DialogCustom setOnClickListener_No(View.OnClickListener onClickListener) {
		this.onClickListener_No = onClickListener;
		
		return this;
	}
	
	public DialogCustom setShowImage(boolean showImage) {
		this.showImage = showImage;
		return this;
	}
	
	public DialogCustom setShowLine(boolean showLine) {
		this.showLine = showLine;
		return this;
	}
	
	/**
	 * Must be called before show(); see the customButton field for the views the billing flow
	 * expects in it.
	 */
	public DialogCustom addCustomButton(View customButton) {
		this.customButton = customButton;
		return this;
	}
	
	public DialogCustom addActions(ActionsWrapper actionsWrapper) {
		this.actionsWrapper = actionsWrapper;
		
		return this;
	}
	
	public DialogCustom setOnCreateListener(OnAbstractItemActionListener onCreateListener) {
		this.onCreateListener = onCreateListener;
		return this;
	}

	/**
	 * Unlike the other setters, this writes straight to the view, so it needs the layout to be set
	 * already, which means after onCreate has run.
	 */
	public DialogCustom setImage(int drawableId) {
		((ImageView) findViewById(R.id.img_custom)).setImageResource(drawableId);
		return this;
	}
	
	/**
	 * Builds and shows a one-button dialog at once. title_no stays empty, so the no button is
	 * hidden and the yes button, labelled close, just dismisses.
	 */
	public static void showMessageDialog(Context context, String message) {
		new DialogCustom(context, 
				context.getString(R.string.FORM_MESSAGE))
	    		.setDescription(message)
				.setTitle_Yes(context.getString(R.string.COMMON_CLOSE))
				.show();
	}
	
	public static void showWarningDialog(Context context, String message) {
		new DialogCustom(context, 
				context.getString(R.string.ERROR_WARNING))
	    		.setDescription(message)
				.setTitle_Yes(context.getString(R.string.COMMON_CLOSE))
				.show();
	}
	
	public static void showErrorDialog(Context context, String message) {
		new DialogCustom(context, 
				context.getString(R.string.ERROR))
	    		.setDescription(message)
				.setTitle_Yes(context.getString(R.string.COMMON_CLOSE))
				.show();
	}
	
	/**
	 * Same one-button pattern, with showImage set so img_custom is displayed.
	 */
	public static void showMoneyDialog(Context context, String title, String message) {
		new DialogCustom(context, title)
	    		.setDescription(message)
				.setTitle_Yes(context.getString(R.string.COMMON_CLOSE))
				.setShowImage(true)
				.show();
	}
}
