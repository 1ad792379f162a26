/*
 * Shows pending daily login bonuses from a server JSON object as a five-day row and lets the user
 * claim them one at a time. isBonusAvialable parses the "bonus" object into Bonus entries, updates
 * the user balance from "money", and drops entries already marked claimed in appDataPreference. It
 * must run before the dialog is shown, because onCreate renders bonusList at currentBonusIndex.
 * Claiming saves the bonus key as claimed, plays a coin animation, then either redraws for the
 * next bonus with dissolve and pump animations or closes after the last one.
 */
package me.narr8.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;

import me.narr8.android.dev.R;
import me.narr8.extended.classes.ExActivity;
import me.narr8.utils.IGetObjectController;
import me.narr8.utils.Log;
import me.narr8.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogDailyBonus extends Dialog {
	private static final String TAG = "NARR8";
	private static final String PREF_DAYLYBONUS = "daily_bonus";
	
	private ArrayList<Bonus> bonusList = new ArrayList<Bonus>();
	/**
	 * Default amounts per day 1 to 5; initializeDailyBonusMap overwrites any day found in the
	 * daily_bonus app setting.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, Integer> dailyBonusMap = new HashMap<Integer, Integer>() { private static final long serialVersionUID = 1L; { put(1, 5); put(2, 10); put(3, 15); put(4, 20); put(5, 50); }};
	private int currentBonusIndex = 0;
	private JSONObject data = null;
	/**
	 * When true, the constructor parses and shows the dialog itself, and claimed entries are not
	 * filtered out.
	 */
	private boolean justShowThisShit = false;
	
	/**
	 * Empty on purpose: the back key does nothing, so only btn_cancel or claiming the last bonus
	 * closes the dialog.
	 */
	@Override
	public void onBackPressed() {
	}
	
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btn_cancel)
				cancel();
			else if (id == R.id.btn_claim)
				claimBonus();
		}
	};
	
	public DialogDailyBonus(Context context, JSONObject data) {
		this(context, data, false);
	}
	
	public DialogDailyBonus(Context context, JSONObject data, boolean justShowThisShit) {
		super(context);
		this.data = data; 
		this.justShowThisShit = justShowThisShit;
		// Showing from the constructor depends on bonusList being filled first; isBonusAvialable's
		// return value is ignored here.
		if (justShowThisShit) {
			isBonusAvialable();
			show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_dailybonus);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		// The full-screen window with a transparent background lets the layout fill the screen
		// with its own artwork.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		initializeListeners();
		initializeStartState();
		// The map must be loaded in initializeStartState before the rows are built, since each row
		// shows dailyBonusMap.get(day).
		initilizeBonusViews();
	}
	
	private void initializeStartState() {
		Utils.fixBackgroundRepeat(findViewById(R.id.rl_wrapper));
		initializeDailyBonusMap();
	}
	
	private void initializeListeners() {
		int[] ids = new int[] {R.id.btn_cancel, R.id.btn_claim};
		for (int id : ids)
			if (findViewById(id) != null)
				findViewById(id).setOnClickListener(onClick);
	}
	
	@SuppressWarnings("boxing")
	private void initializeDailyBonusMap() {
		String dailyBonusData = ExActivity.getAppSettingValue(PREF_DAYLYBONUS);
		// A missing or empty setting keeps every default amount.
		if (dailyBonusData == null || dailyBonusData.equals(""))
			return;
		try {
			JSONObject dailyBonus = new JSONObject(dailyBonusData);
			for (Integer day = 1; day <= 5; day++) {
				try {
					// The setting is read as a JSON object keyed "1" to "5". A missing or
					// non-integer day is logged and keeps its default, while the other days still
					// update.
					dailyBonusMap.put(day, dailyBonus.getInt(day.toString()));
				} catch (Exception ex) {
					Log.e(TAG, "Error: ", ex);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error: ", e);
		}
	}
	
	public boolean isBonusAvialable() {
		try {
			// Returns false with no bonus parsing when data is null or "bonus" is missing or has
			// no names.
			if (data == null || !data.has("bonus") || data.getJSONObject("bonus").names() == null || data.getJSONObject("bonus").names().length() == 0)
				return false;
			
			bonusList.clear();
			JSONObject bonuses = data.getJSONObject("bonus");
			// Side effect: when the payload carries "money", the user's balance is replaced and
			// refreshed even if no bonus turns out to be unclaimed.
			if (data.has("money")) {
				IGetObjectController.getInstance().getUser().setBalance(data.getInt("money"));
				ExActivity.updateUserbalance();
			}
			for (int i = 0; i < bonuses.names().length(); i++) {
				String key = bonuses.names().getString(i);
				bonusList.add(new Bonus(bonuses.getJSONObject(key), key));
			}
		} catch (JSONException e) {
			Log.e(TAG, "Error: ", e);
			return false;
		}
		
		boolean flNotClaimed;
		if (justShowThisShit)
			flNotClaimed = true;
		else {
			flNotClaimed = false;
			// Iterates from the end so that removing index i does not shift entries not yet
			// visited. The result is true if at least one entry was not yet claimed.
			for (int i = bonusList.size() - 1; i >= 0; i--) {
				boolean flClaimed = ExActivity.appDataPreference.getBoolean(bonusList.get(i).getKey(), false);
				if (flClaimed)
					bonusList.remove(i);
				else
					flNotClaimed = true;
			}
		}
		
		return flNotClaimed;
	}
	
	private void initilizeBonusViews() {
		LinearLayout ll_bonuses = (LinearLayout)findViewById(R.id.ll_bonuses);
		ll_bonuses.removeAllViews();
		
		// Throws if bonusList is empty, so isBonusAvialable must have returned true first.
		Bonus bonus = bonusList.get(currentBonusIndex);
		
		for (Integer day = 1; day <= 5; day++) {
			int templateId;
			if (day == bonus.getDay())
				templateId = R.layout.bonus_row_view_current;
			else
				templateId = R.layout.bonus_row_view;
			
			View v = View.inflate(getContext(), templateId, null);
			
			setText(v, R.id.lbl_day, String.format(getContext().getText(R.string.DBONUS_DAY).toString(), day));
			setText(v, R.id.lbl_count, dailyBonusMap.get(day).toString());
			// Days before the current one show the claimed mark; later days hide it. Only the
			// current day shows the bonus date.
			if (day != bonus.getDay())
				v.findViewById(R.id.img_claimed).setVisibility(day < bonus.getDay() ? View.VISIBLE : View.GONE);
			else
				setText(v, R.id.lbl_date, DateFormat.format(getContext().getString(R.string.DAILYBONUS_DATE_FORMAT), bonus.getDate()));
			
			ImageView img_coins = (ImageView) v.findViewById(R.id.img_coins);
			View ll_bonus = v.findViewById(R.id.ll_bonus_wrapper);

			
			// Resource name example: current day 3 gives "bonus_coins_big_3", and day 4 gives
			// "bonus_coins_4".
			int coins_id = getContext().getResources().getIdentifier(String.format("bonus_coins%s_%d", day == bonus.getDay() ? "_big" : "", day), "drawable", getContext().getPackageName());
			Drawable coins = getContext().getResources().getDrawable(coins_id);
			// The current day is green; later days are light gray, with coins desaturated below,
			// and earlier days are dark gray.
			int bgId = bonus.getDay() == day ? R.drawable.bonus_green : (day > bonus.getDay() ? R.drawable.bonus_gray_light : R.drawable.bonus_gray_dark);
			Drawable bg = getContext().getResources().getDrawable(bgId);
			if (day > bonus.getDay())
				coins = convertToGrayscale(coins, false);

			img_coins.setImageDrawable(coins);
			ll_bonus.setBackgroundDrawable(bg);
			
			// Add to layout
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Only the current row gets no top margin, so it sits higher than its neighbours.
			lp.setMargins(0, day == bonus.getDay() ? 0 : getPixels(R.dimen.padding_bonus), 0, 0);
			ll_bonuses.addView(v, lp);
			
		}
	}
	
	private Drawable convertToGrayscale(Drawable drawable, boolean onedrawable) {
		Drawable res = null;
		    if (onedrawable) {
		      res = drawable;
		    } else {
		      // mutate() gives this drawable its own state, so the filter and alpha do not change
		      // other uses of the same resource.
		      res = drawable.mutate();
		    }

		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		// Saturation 0 removes colour, and alpha 190 out of 255 makes the coins partly
		// transparent.
		res.setAlpha(190);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(
		    matrix);
		res.setColorFilter(filter);

		return res;
	}
	
	private void claimBonus() {
		// Disabling prevents a second claim while the animation runs; it is re-enabled in
		// onAnimationEnd.
		findViewById(R.id.btn_claim).setEnabled(false);
		// The claim is saved before the animation, so it counts even if the dialog closes
		// mid-animation.
		ExActivity.appDataPreference.setValue(bonusList.get(currentBonusIndex).getKey(), true);
		Animation animCoins = AnimationUtils.loadAnimation(getContext(), R.anim.dailybonus_coins);
		animCoins.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.btn_claim).setEnabled(true);
				currentBonusIndex++;
				// Example: with two unclaimed bonuses, the first claim makes the index 1 and shows
				// the next bonus; the second makes it 2, equal to the size, and the dialog closes.
				if (currentBonusIndex == bonusList.size())
					cancel();
				else
					showNextBonus();
			}
		});
		
		// Rows were added in day order 1 to 5, so day d is child d - 1; for example, day 3 is
		// child 2.
		View img_coins = ((LinearLayout)findViewById(R.id.ll_bonuses)).getChildAt(bonusList.get(currentBonusIndex).getDay() - 1);
		img_coins.startAnimation(animCoins);
	}
	
	private void showNextBonus() {
		Animation animDissolve = AnimationUtils.loadAnimation(getContext(), R.anim.dailybonus_disolve);
		animDissolve.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				// Views are rebuilt only after the dissolve ends, so the old row fades before the
				// new current day appears.
				initilizeBonusViews();
				Animation animPump = AnimationUtils.loadAnimation(getContext(), R.anim.dailybonus_pump);
				findViewById(R.id.ll_bg).startAnimation(animPump);
			}
		});
		
		findViewById(R.id.ll_bg).startAnimation(animDissolve);
	}
	
	private void setText(View parent, int id, CharSequence text) {
		((TextView) parent.findViewById(id)).setText(text);
	}
	
	private int getPixels(int id) {
		return getContext().getResources().getDimensionPixelOffset(id);
	}
	
	private class Bonus {
		private static final String PREF_BONUS = "bonus_%s";
		
		private int day;
		private int money;
		private java.sql.Date date;
		private String key;
		
		/**
		 * The JSON name of the entry is kept as the raw key and also converted to the displayed
		 * date. day and money keep 0 when absent.
		 */
		public Bonus(JSONObject data, String date) throws JSONException {
			setData(data);
			this.key = date;
			this.date = Utils.getBonusDate(key);
		}
		
		public void setData(JSONObject data) throws JSONException {
			if (data.has("day"))
				this.day = data.getInt("day");
			if (data.has("money"))
				this.money = data.getInt("money");
		}
		
		public int getDay() {
			return day;
		}
		
		public int getMoney() {
			return money;
		}
		
		public java.sql.Date getDate() {
			return date;
		}
		
		/**
		 * The stored preference key is the raw key prefixed with "bonus_"; for example, key "X"
		 * becomes "bonus_X".
		 */
		public String getKey() {
			return String.format(PREF_BONUS, key);
		}
	}

}
