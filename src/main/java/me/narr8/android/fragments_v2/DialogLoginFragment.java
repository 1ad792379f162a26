/*
 * Runs the sign-in screen. On view creation it inflates the row of social sign-in buttons, routes
 * every button's click through onClick, and makes the forgot-password label tappable. Pressing
 * sign-in reads the email and password, rejects blank values with a toast, and posts them as a
 * UTF-8 multipart form through AsyncHttpRequest. The request callback turns the inherited loading
 * indicator on and off, logs a statistics event on success and passes the JSON reply to
 * setUserDataAndClose. The forgot-password dialog is kept in one field, so the label link and the
 * button both use it and never open a second copy while one is showing.
 */
package me.narr8.android.fragments_v2;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.Charset;

import me.narr8.android.TargetManager;
import me.narr8.android.dev.R;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.dialogs.DialogBase;
import me.narr8.dialogs.DialogForgotPassword;
import me.narr8.extended.classes.ExActivity;
import me.narr8.http.AsyncHttpRequest;
import me.narr8.statistic.Narr8Stat;
import me.narr8.statistic.StatActions;
import me.narr8.statistic.StatReferers;
import me.narr8.utils.Constants;
import me.narr8.utils.Log;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class DialogLoginFragment extends AuthFragment {

    /**
     * Shared by the label span and the forgot-password button, so a second tap while the dialog is
     * visible does nothing instead of stacking another one.
     */
    private DialogBase dialogForgotPassword;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_dialog_login;
    }

    @Override
    public GlobalMode getMode() {
        return GlobalMode.FRAGMENT_DIALOG_LOGIN;
    }

    @Override
    public int getMenuId() {
        return R.id.btn_login_l;
    }

    @Override
    public String getTitleString(Context context) {
        return context.getString(R.string.AUTHORIZE_SINGIN);
    }

    @Override
    public void onViewCreated(View v, Bundle savedStateInstance) {
        super.onViewCreated(v, savedStateInstance);

        // Comes before initializeListeners because it inflates the social buttons whose ids are in
        // the list below, so they can be found when listeners are bound.
        initializeStartState();

        initializeListeners(v, new int[]{R.id.img_back_title, R.id.btn_signin, R.id.btn_signin_fb,
                        R.id.btn_signin_vk, R.id.btn_signin_tw, R.id.btn_forgot_password, R.id.il_loading,
                        R.id.btn_signup, R.id.btn_signin_gplus},
                this);


        //Setup span
        TextView forgotPassword = (TextView) findViewById(R.id.tv_forgot_password);
        // Some layouts lack this label, so the span setup is skipped when it is not found.
        if(forgotPassword != null) {
            Spannable s = Spannable.Factory.getInstance().newSpannable(getString(R.string.AUTHORIZE_FORGOT_PASSWORD));
            // The span runs from 0 to the string length, so a tap anywhere on the label opens the
            // dialog.
            s.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View v) {
                    if (dialogForgotPassword == null || !dialogForgotPassword.isShowing()) {
                        dialogForgotPassword = new DialogForgotPassword(ExActivity.lastActivity).setBackTitle(R.string.AUTHORIZE_SINGIN);
                        dialogForgotPassword.show();
                    }
                }
            }, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


            forgotPassword.setText(s);
            forgotPassword.setLinkTextColor(getResources().getColor(R.color.titleAzure));
            // LinkMovementMethod is what passes touches to the ClickableSpan; without it the text
            // would show but not react to taps.
            forgotPassword.setMovementMethod(LinkMovementMethod.getInstance());
            forgotPassword.setSelected(true);
        }

        //Get height of fragment container and push forgot-password block to its bottom
        if(Constants.DeviceType.PHONE.isCurrentDeviceType() == false) {
            // measure(0, 0) passes UNSPECIFIED specs in both directions, which gives the content's
            // natural height rather than its laid-out height.
            getView().measure(0, 0);
            int height = ExActivity.lastActivity.findViewById(R.id.fragment_container).getHeight();
            // The gap becomes the block's bottom margin only when the container is at least as
            // tall as the content. For example, an 800 px container and 650 px of content give a
            // 150 px margin. Content taller than the container leaves the margin unchanged, so it
            // never goes negative.
            if(height >= getView().getMeasuredHeight()) {
                RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) findViewById(R.id.rl_forgot_password).getLayoutParams();
                rp.bottomMargin = height - getView().getMeasuredHeight();
                findViewById(R.id.rl_forgot_password).setLayoutParams(rp);
            }
        }
    }

    @Override
    public void initializeStartState() {
        super.initializeStartState();

        // Phones always keep the two-line layout. Tablets switch to one line only when Google+ or
        // VK is disabled.
        int layoutId = R.layout.login_socials_two_line;
        if (Constants.DeviceType.TABLET.isCurrentDeviceType()) {
            if (!TargetManager.isGPlusEnabled() || !TargetManager.isVKenabled()) {
                layoutId = R.layout.login_socials_one_line;
            }
        }
        ((ViewGroup) findViewById(R.id.dialog_login_socials)).addView(View.inflate(ExActivity.lastActivity, layoutId, null));

        // Buttons for disabled networks are hidden after inflation, and GONE also removes the
        // space they would take in the row.
        if (!TargetManager.isVKenabled()) {
            findViewById(R.id.btn_signin_vk).setVisibility(View.GONE);
        }

        if (!TargetManager.isGPlusEnabled()) {
            findViewById(R.id.btn_signin_gplus).setVisibility(View.GONE);
        }

        // Only some layouts contain the scroll view, hence the null check.
        if (findViewById(R.id.scroll_view) != null) {
            ((ScrollView) findViewById(R.id.scroll_view)).setVerticalScrollBarEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. Any id not handled here falls through to AuthFragment's onClick.
        int i = v.getId();
        if (i == R.id.img_back_title) {
            ExActivity.lastActivity.onBackPressed();
        } else if (i == R.id.btn_signin) {
            login();

        } else if (i == R.id.btn_signup) {
            // Switches to the registration screen and records that the register popup was opened
            // from the login popup.
            GlobalMode.setMode(GlobalMode.FRAGMENT_DIALOG_REGISTER, false);
            Narr8Stat.addEvent(StatActions.POPUP_REGISTER.intValue(), StatReferers.REFERER_ID, StatReferers.POPUP_LOGIN, ExActivity.FIRST_START);
        } else if (i == R.id.btn_signin_tw) {
            authorizeWithSocialNetwork(AuthType.TW);
        } else if (i == R.id.btn_signin_vk) {
            authorizeWithSocialNetwork(AuthType.VK);
        } else if (i == R.id.btn_signin_fb) {
            authorizeWithSocialNetwork(AuthType.FB);
        } else if(i == R.id.btn_signin_gplus)
            authorizeWithSocialNetwork(AuthType.GP);

        else if (i == R.id.btn_forgot_password) {
            // Uses the same guard as the label link, so only one forgot-password dialog is shown
            // at a time.
            if (dialogForgotPassword == null || !dialogForgotPassword.isShowing()) {
                dialogForgotPassword = new DialogForgotPassword(ExActivity.lastActivity).setBackTitle(R.string.AUTHORIZE_SINGIN);
                dialogForgotPassword.show();
            }
        }

        else super.onClick(v);
    }

    /**
     * Checks the form before any network work. Values are trimmed, so input made only of spaces
     * counts as empty.
     */
    private void login() {
        View v = findViewById(R.id.ll_signin);
        String email = ((TextView) v.findViewById(R.id.txt_email)).getText().toString().trim();
        String pass = ((TextView) v.findViewById(R.id.txt_password)).getText().toString().trim();

        // Email is checked first, so when both fields are blank only the empty-login toast
        // appears.
        if (email.equals("")) {
            Toast.makeText(ExActivity.lastActivity, ExActivity.lastActivity.getString(R.string.ERROR_EMPTY_LOGIN), Toast.LENGTH_SHORT).show();
            return;
        }

        if (pass.equals("")) {
            Toast.makeText(ExActivity.lastActivity, ExActivity.lastActivity.getString(R.string.ERROR_EMPTY_PASS), Toast.LENGTH_SHORT).show();
            return;
        }

        login(email, pass);
    }

    ///////////////////////////////////////////////////////////////////
    //login with plain email & pass
    ///////////////////////////////////////////////////////////////////
    protected void login(final String email, final String pass) {
        // Builds a form with the fields login and password. An exception while adding parts is
        // only logged, and the request is still sent with whatever parts were added.
        MultipartEntity entity = new MultipartEntity();
        try {
            entity.addPart("login", new StringBody(email, Charset.forName("UTF-8")));
            entity.addPart("password", new StringBody(pass, Charset.forName("UTF-8")));
        } catch (Exception e) {
            Log.e("NARR8", "Error: ", e);
        }

        hideSofInput();

        // onPreAction shows the loading indicator before the request goes out. On failure only the
        // indicator is cleared; on success it is not cleared here and the reply goes to
        // setUserDataAndClose. The URL is the inherited url pattern formatted with the app
        // language.
        AsyncHttpRequest.run(new AsyncHttpRequest.HttpJSONResponseWithPreAction() {
            @Override
            public void onResponse(boolean succesfull, JSONObject response) {

                if (!succesfull) {
                    loadingListener.setLoadingInterface(false);
                } else {
                    Narr8Stat.addEvent(StatActions.AUTH_COMMON.intValue(), StatReferers.REFERER_ID, StatReferers.POPUP_LOGIN, ExActivity.FIRST_START);
                    setUserDataAndClose(response);
                }
            }

            @Override
            public void onPreAction() {
                loadingListener.setLoadingInterface(true);
            }
        }, String.format(url, ExActivity.getAppLang()), entity);
    }

    @Override
    protected void hideSofInput() {
        // Overrides AuthFragment's version so that it targets the two fields inside ll_signin.
        InputMethodManager imm = (InputMethodManager) ExActivity.lastActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(R.id.ll_signin).findViewById(R.id.txt_password).getWindowToken(), 0);
        imm.hideSoftInputFromWindow(findViewById(R.id.ll_signin).findViewById(R.id.txt_email).getWindowToken(), 0);
    }

}
