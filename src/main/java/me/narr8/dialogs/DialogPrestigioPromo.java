/*
 * Shows a promo dialog once per install, on one build target only. showIfNecessary checks the
 * target and the current activity, records the shown flag in the "appSettings" preferences, then
 * builds the dialog. The dialog's main button opens registration through the shared actions
 * wrapper. The private constructor makes showIfNecessary the only way to create the dialog.
 */
package me.narr8.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import me.narr8.android.dev.R;
import me.narr8.extended.classes.ExActivity;
import me.narr8.utils.Constants;
import me.narr8.utils.IGetObjectController;

/**
 * The PRESTIGIO target's promo: shown once per install, it invites the user to register, and its
 * button opens the registration dialog for a user who is not signed in.
 */
public class DialogPrestigioPromo extends DialogCustom {

	private static final String PREFS = "appSettings";
	private static final String PREF_SHOWN = "prestigioPromoShown";

	private DialogPrestigioPromo(Context context) {
		super(context, context.getString(R.string.PROMO_PRESTIGIO_REGISTER), context.getString(R.string.PROMO_TEXT),
				context.getString(R.string.PROMO_BUTTON), context.getString(R.string.COMMON_CLOSE),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						IGetObjectController.getInstance().getActionsWrapper().showRegisterDialog();
					}
				}, null);
	}

	/** Shows the promo on a PRESTIGIO build the first time only. */
	public static void showIfNecessary() {
		Activity activity = ExActivity.lastActivity;
		// Without a current activity there is no context for the preferences or the dialog, so
		// nothing is recorded and a later call can still show it.
		if (!Constants.Target.PRESTIGIO.isCurrentTarget() || activity == null) {
			return;
		}
		SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs.getBoolean(PREF_SHOWN, false)) {
			return;
		}
		// The flag is written before show, and commit writes it synchronously, so the promo is not
		// offered again even if this run ends right away.
		prefs.edit().putBoolean(PREF_SHOWN, true).commit();
		new DialogPrestigioPromo(activity).show();
	}
}
