/*
 * Runs the registration screen. It builds a consent label whose second part opens the privacy
 * page, inflates the social sign-up buttons and shows the sign-up form. Each tap on the consent
 * label flips its selected state and enables the register button to match. register checks nick,
 * name, email, password and the confirmation, then posts them as a UTF-8 multipart form. When the
 * inherited authType is not NORMAL, the inherited social token and ids are added as well. The
 * reply handler either shows per-field server errors with a retry that calls register again, or
 * logs a statistics event and passes the reply to setUserDataAndClose.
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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.Charset;

import me.narr8.android.TargetManager;
import me.narr8.android.dev.R;
import me.narr8.android.fragment.GlobalMode;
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

public class DialogRegisterFragment extends AuthFragment {

    /**
     * The %s receives the app language when the request is sent.
     */
    private static final String urlRegister = Constants.HOST + "user/register.json?lang=%s";

    @Override
    public int getLayoutId() {
        return R.layout.fragment_dialog_register;
    }

    @Override
    public GlobalMode getMode() {
        return GlobalMode.FRAGMENT_DIALOG_REGISTER;
    }

    @Override
    public int getMenuId() {
        return 0;
    }

    @Override
    public String getTitleString(Context context) {
        return context.getString(R.string.AUTHORIZE_REGISTER_NOW);
    }

    private void register() {
        View v = findViewById(R.id.ll_signup);
        // Every field is trimmed, so input made only of whitespace fails the empty checks below.
        final String email = ((TextView) v.findViewById(R.id.txt_email)).getText().toString().trim();
        String pass = ((TextView) v.findViewById(R.id.txt_password)).getText().toString().trim();
        String passConfirm = ((TextView) v.findViewById(R.id.txt_passConfirm)).getText().toString().trim();
        String name = ((TextView) v.findViewById(R.id.txt_name)).getText().toString().trim();
        String nick = ((TextView) v.findViewById(R.id.txt_nick)).getText().toString().trim();
        // Checks run in the order nick, name, email, password, confirmation. The first failure
        // shows one toast and returns, so nothing is sent.
        if (nick.equals("")) {
            Toast.makeText(ExActivity.lastActivity, ExActivity.lastActivity.getString(R.string.ERROR_EMPTY_LOGIN), Toast.LENGTH_SHORT).show();
            return;
        }
        if (name.equals("")) {
            Toast.makeText(ExActivity.lastActivity, ExActivity.lastActivity.getString(R.string.ERROR_EMPTY_NAME), Toast.LENGTH_SHORT).show();
            return;
        }
        if (email.equals("")) {
            Toast.makeText(ExActivity.lastActivity, ExActivity.lastActivity.getString(R.string.ERROR_NO_EMAIL), Toast.LENGTH_SHORT).show();
            return;
        }
        if (pass.equals("")) {
            Toast.makeText(ExActivity.lastActivity, ExActivity.lastActivity.getString(R.string.ERROR_EMPTY_PASS), Toast.LENGTH_SHORT).show();
            return;
        }
        // Compared after trimming, so "abc " and "abc" count as a match.
        if (!pass.equals(passConfirm)) {
            Toast.makeText(ExActivity.lastActivity, ExActivity.lastActivity.getString(R.string.ERROR_CONFIRM_PASS), Toast.LENGTH_SHORT).show();
            return;
        }

        hideSofInput();

        MultipartEntity entity = new MultipartEntity();
        try {
            entity.addPart("login", new StringBody(nick, Charset.forName("UTF-8")));
            entity.addPart("email", new StringBody(email, Charset.forName("UTF-8")));
            entity.addPart("password", new StringBody(pass, Charset.forName("UTF-8")));
            entity.addPart("name", new StringBody(name, Charset.forName("UTF-8")));

            // For social sign-up, the form also carries the credentials from the earlier social
            // authorization. Twitter also sends its token secret, read from the inherited info
            // object.
            if (authType != AuthType.NORMAL) {
                entity.addPart("token", new StringBody(token, Charset.forName("UTF-8")));
                entity.addPart("account_id", new StringBody(account_id, Charset.forName("UTF-8")));
                entity.addPart("provider_id", new StringBody(provider_id, Charset.forName("UTF-8")));
                if(authType == AuthType.TW)
                    entity.addPart("token_secret", new StringBody(((JSONObject) info).getString("secret"), Charset.forName("UTF-8")));
            }
        } catch (Exception e) {
            // A failure while adding parts is only logged, and the request below still goes out
            // with the parts added so far.
            Log.e("NARR8", "Error: ", e);
        }

        // Retry action for the error dialog. It reads the form again and resends, so any edits
        // made in between are picked up.
        final View.OnClickListener onRepeate = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                register();
            }
        };

        // onPreAction shows the loading indicator before sending.
        AsyncHttpRequest.run(new AsyncHttpRequest.HttpJSONResponseWithPreAction() {
            @Override
            public void onResponse(boolean succesfull, JSONObject response) {

                // The indicator is cleared first on every outcome, success or failure.
                loadingListener.setLoadingInterface(false);

                if (!succesfull) {
                    // A null reply, or one with no data object, is reported as a connection
                    // problem.
                    if(response == null || response.has("data") == false) {
                        AsyncHttpRequest.showErrorOrRepeatDialog(ExActivity.lastActivity.getString(R.string.ERROR_NO_CONNECTION), onRepeate);
                        return;
                    }

                    String description = "";
                    try {
                        JSONObject errors = response.getJSONObject("data");
                        // data maps each field name to a reason. Each pair becomes its getError
                        // text followed by ";", and pairs after the first start on a new line, so
                        // two failing fields give two lines. An empty data object makes names()
                        // return null, which ends in the catch and shows the generic error.
                        for (int i = 0; i < errors.names().length(); i++) {
                            String field = errors.names().getString(i);
                            String reason = errors.getString(field);
                            if (description.length() != 0) description += "\n";
                            description = String.format("%s%s;", description, getError(field, reason));
                        }
                        AsyncHttpRequest.showErrorOrRepeatDialog(description, onRepeate);
                    } catch (Exception e) {
                        Log.e("NARR8", "Error: ", e);
                        AsyncHttpRequest.showErrorOrRepeatDialog(ExActivity.lastActivity.getString(R.string.ERROR_ANY), onRepeate);
                    }
                } else {
                    // Plain sign-up and social sign-up log different events, and the social event
                    // also records the provider id.
                    if(authType == AuthType.NORMAL)
                        Narr8Stat.addEvent(StatActions.REGISTER_COMMON.intValue(), StatReferers.REFERER_ID, StatReferers.POPUP_LOGIN, ExActivity.FIRST_START);
                    else
                        Narr8Stat.addEvent(StatActions.REGISTER_SOCIAL.intValue(), ExActivity.toStrArr(StatReferers.REFERER_ID, "provider_id"), ExActivity.toObjArr(StatReferers.POPUP_REGISTER, provider_id), ExActivity.FIRST_START);

                    setUserDataAndClose(response);
                }
            }

            @Override
            public void onPreAction() {
                loadingListener.setLoadingInterface(true);
            }
        }, String.format(urlRegister, ExActivity.getAppLang()), entity, false);
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.img_back_title) {
            ExActivity.lastActivity.onBackPressed();
        } else if (i == R.id.btn_register) {
            register();
        } else if (i == R.id.btn_signup_tw) {
            authorizeWithSocialNetwork(AuthType.TW);
        } else if (i == R.id.btn_signup_vk) {
            authorizeWithSocialNetwork(AuthType.VK);
        } else if(i == R.id.btn_signup_gplus)
            authorizeWithSocialNetwork(AuthType.GP);
        else if (i == R.id.btn_signup_fb) {
            authorizeWithSocialNetwork(AuthType.FB);
        } else if (i == R.id.lbl_privacy) {
            // A tap on the privacy span sets flSkipClick. The label's own click that follows is
            // swallowed here, so opening the privacy page does not also toggle consent.
            if(flSkipClick) flSkipClick = false;
            else {
                // Otherwise each tap flips the label's selected state, and the register button's
                // enabled state follows it.
                v.setSelected(!v.isSelected());
                findViewById(R.id.btn_register).setEnabled(v.isSelected());
            }
        } else super.onClick(v);
    }

    @Override
    public void onViewCreated(View v, Bundle savedStateInstance) {
        super.onViewCreated(v, savedStateInstance);

        // Comes before initializeListeners because it inflates the social sign-up buttons, so
        // their ids can be found when listeners are bound.
        initializeStartState();

        initializeListeners(v, new int[]{R.id.img_back_title, R.id.btn_signup_fb, R.id.btn_signup_vk,
                R.id.btn_signup_gplus, R.id.btn_signup_tw, R.id.btn_register, R.id.btn_back, R.id.lbl_privacy, R.id.btn_privacy, R.id.il_loading}, this);

        // Shows the social sign-up block and hides the post-registration block.
        showRegisterForm();
    }

    @Override
    protected void hideSofInput() {
        // Hides the keyboard for each of the five sign-up fields in turn.
        InputMethodManager imm = (InputMethodManager) ExActivity.lastActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(R.id.ll_signup).findViewById(R.id.txt_nick).getWindowToken(), 0);
        imm.hideSoftInputFromWindow(findViewById(R.id.ll_signup).findViewById(R.id.txt_name).getWindowToken(), 0);
        imm.hideSoftInputFromWindow(findViewById(R.id.ll_signup).findViewById(R.id.txt_email).getWindowToken(), 0);
        imm.hideSoftInputFromWindow(findViewById(R.id.ll_signup).findViewById(R.id.txt_password).getWindowToken(), 0);
        imm.hideSoftInputFromWindow(findViewById(R.id.ll_signup).findViewById(R.id.txt_passConfirm).getWindowToken(), 0);
    }

    @Override
    public void initializeStartState() {
        super.initializeStartState();

        TextView tv = (TextView) findViewById(R.id.lbl_privacy);

        // The label text is agree, a single space, then agree2. The space is why the privacy span
        // starts at length + 1.
        String agree = ExActivity.lastActivity.getString(R.string.AUTHORIZE_I_AGREE_1), agree2 = ExActivity.lastActivity.getString(R.string.AUTHORIZE_I_AGREE_2);

        Spannable span = Spannable.Factory.getInstance().newSpannable(agree + " " + agree2);

        int length = agree.length();
        // For example, if agree has 10 characters, the privacy span covers index 11 to the end and
        // the space at index 10 is not part of it.
        span.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View v) {
                flSkipClick = true;
                GlobalMode.setMode(GlobalMode.FRAGMENT_PRIVACY, false);
            }
        }, length + 1, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan cs = new ClickableSpan() {
            @Override
            public void onClick(View view) {

            }
        };
        span.setSpan(cs, 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(cs, length + 1, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // If a layout lacks the label, the span is built but never shown.
        if (tv != null) {
            tv.setText(span);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv.setSelected(true);
        }

        int layoutId;
        // Phones always use two lines. Tablets use two lines only when both Google+ and VK are
        // enabled, and one line otherwise.
        if (Constants.DeviceType.TABLET.isCurrentDeviceType()) {
            if (TargetManager.isGPlusEnabled() && TargetManager.isVKenabled()) {
                layoutId = R.layout.register_socials_two_line;
            } else {
                layoutId = R.layout.register_socials_one_line;
            }
        } else {
            layoutId = R.layout.register_socials_two_line;
        }
        ((ViewGroup) findViewById(R.id.dialog_register_socials)).addView(View.inflate(ExActivity.lastActivity, layoutId, null));

        // Buttons for disabled networks are hidden after inflation, and GONE removes their space
        // from the row.
        if (!TargetManager.isVKenabled()) {
            findViewById(R.id.btn_signup_vk).setVisibility(View.GONE);
        }

        if (!TargetManager.isGPlusEnabled()) {
            findViewById(R.id.btn_signup_gplus).setVisibility(View.GONE);
        }

        // Only some layouts contain the scroll view, hence the null check.
        if (findViewById(R.id.scroll_view) != null) {
            ScrollView scrollView = ((ScrollView) findViewById(R.id.scroll_view));
            scrollView.setVerticalScrollBarEnabled(false);
        }
    }

    private void showRegisterForm() {
        // updateUserInterface is inherited. After it runs, each block is shown or hidden only if
        // the current layout contains it.
        updateUserInterface();

        //Show social buttons

        if(findViewById(R.id.ll_signup_social) != null)
            findViewById(R.id.ll_signup_social).setVisibility(View.VISIBLE);
        if(findViewById(R.id.ll_postregister) != null)
            findViewById(R.id.ll_postregister).setVisibility(View.GONE);
    }
}
