/*
 * Shows the about screen. It fills the version and bundle labels and turns the powered-by label
 * into a tappable link. Taps on its buttons go one of two ways: the screen buttons switch mode
 * through GlobalMode.setMode, and the link buttons open a page through an ACTION_VIEW intent. Any
 * click it does not recognise goes to the ExFragment handler.
 */
package me.narr8.android.fragments_v2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.narr8.android.dev.R;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.utils.Constants;
import me.narr8.utils.Utils;

public class AboutFragment extends ExFragment {

	@Override
	public int getLayoutId() {
		return R.layout.fragment_about_menu;
	}

	@Override
	public GlobalMode getMode() {
		return GlobalMode.FRAGMENT_ABOUT_MENU;
	}

	@Override
	public int getMenuId() {
		return R.id.menu_btn_social;
	}

	@Override
	public String getTitleString(Context context) {
		return context.getString(R.string.COMMON_ABOUT);
	}

	@Override
	public void onViewCreated(View v, Bundle savedStateInstance) {
		super.onViewCreated(v, savedStateInstance);
		// The labels are filled before the seven button ids are wired to this fragment, and
		// onClick dispatches on those same ids.
		initializeStartState();
		initializeListeners(v, new int[] { R.id.btn_terms, R.id.btn_privacy,
				R.id.btn_developers, R.id.btn_social, R.id.btn_poweredBy,R.id.newbookpublishers,R.id.btn_technology }, this);
	}

	private void initializeStartState() {
		((TextView) findViewById(R.id.lbl_appVersion)).setText("v "
				+ Constants.VERSION);
		((TextView) findViewById(R.id.lbl_bundle)).setText(Constants.BUNDLE);
		Utils.fixBackgroundRepeat(findViewById(R.id.rl_wrapper));
		
		// Some layouts may lack the powered-by button, so the block is skipped when it is absent.
		// The label is taken as the container's first child. A failed cast or lookup is swallowed,
		// so the rest of the screen still shows.
		if (findViewById(R.id.btn_poweredBy) != null) {
			try {
				TextView lbl = (TextView) ((ViewGroup) findViewById(R.id.btn_poweredBy)).getChildAt(0);
				SpannableString spannable = new SpannableString(lbl.getText());
				// The span runs from 0 to the full text length, so the whole label is the link. It
				// only reacts to taps once LinkMovementMethod is set on the label two lines below.
				spannable.setSpan(new URLSpan(Constants.HOST + "about/page/technology"), 0, spannable.length(), 0);
				lbl.setText(spannable);
				lbl.setMovementMethod(LinkMovementMethod.getInstance());
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_terms) {
			GlobalMode.setMode(GlobalMode.FRAGMENT_TERMS, false);
		} else if (v.getId() == R.id.btn_privacy) {
			GlobalMode.setMode(GlobalMode.FRAGMENT_PRIVACY, false);
		} else if (v.getId() == R.id.btn_developers) {
			GlobalMode.setMode(GlobalMode.FRAGMENT_DEVELOPERS, false);
		} else if (v.getId() == R.id.btn_social) {
			GlobalMode.setMode(GlobalMode.FRAGMENT_SOCIAL, false);
		} else if (v.getId() == R.id.btn_technology) {
			GlobalMode.setMode(GlobalMode.FRAGMENT_TECHNOLOGY, false);
		}
		else if (v.getId() == R.id.btn_poweredBy) {
			try {
				// This opens the same technology page that the label span points to. A failure to
				// start the activity, for example when no app handles the intent, is ignored.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse(Constants.HOST + "about/page/technology")));
			} catch (Exception e) {
			}
		}
		else if (v.getId() == R.id.newbookpublishers) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://www.partner-site.example")));
			} catch (Exception e) {
			}
		} else {
			// Ids not matched above fall through to ExFragment's own click handling.
			super.onClick(v);
		}
	}

}
