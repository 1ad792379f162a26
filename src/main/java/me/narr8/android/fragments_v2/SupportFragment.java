/*
 * Shows a support form and sends the request to the server. On setup, the name and email fields
 * are filled from the current user and a spinner lists the request types. On send, the name and
 * email are checked, the message is prefixed with device and app details, and the fields are
 * posted as a multipart body to the support endpoint for the current app language. A loading
 * overlay covers the form while the request runs; on success a statistic event is logged and the
 * message box is cleared.
 */
package me.narr8.android.fragments_v2;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import me.narr8.android.dev.R;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.extended.classes.ExActivity;
import me.narr8.http.AsyncHttpRequest;
import me.narr8.statistic.Narr8Stat;
import me.narr8.statistic.StatActions;
import me.narr8.statistic.StatReferers;
import me.narr8.utils.Constants;
import me.narr8.utils.IGetObjectController;
import me.narr8.utils.Log;
import me.narr8.utils.Utils;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class SupportFragment extends ExFragment {
    /**
     * The %s receives the app language code when the request is sent.
     */
    private final String urlSendSupport = Constants.HOST + "support.json?lang=%s";
    /**
     * Parallel to type_caption: the spinner position selects the key sent from here, so both
     * arrays must keep the same order and length.
     */
    private String[] types = new String[]{"bugreport", "techsupport", "billing", "legal", "publishing"};
    /**
     * Built once from string resources and reused if the view is created again on the same
     * instance.
     */
    private String[] type_caption = null;
    private static final String TAG = SupportFragment.class.getSimpleName();

    @Override
    public int getLayoutId() {
        return R.layout.fragment_support;
    }

    @Override
    public GlobalMode getMode() {
        return GlobalMode.FRAGMENT_SUPPORT;
    }

    @Override
    public int getMenuId() {
        return R.id.menu_btn_support;
    }

    @Override
    public String getTitleString(Context cx) {
        return cx.getString(R.string.ABOUT_SUPPORT);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        initializeStartState();
        initializeListeners(v, new int[]{R.id.btn_sendRequest}, this);
    }

    private void initializeStartState() {
        ((EditText) findViewById(R.id.txt_name)).setText(IGetObjectController.getInstance().getUser().getName());
        ((EditText) findViewById(R.id.txt_email)).setText(IGetObjectController.getInstance().getUser().getEmail());

        if (type_caption == null) {
            type_caption = new String[]{
                    getString(R.string.USER_SUPPORT_TYPE_BUG),
                    getString(R.string.USER_SUPPORT_TYPE_TECH),
                    getString(R.string.USER_SUPPORT_TYPE_BILLING),
                    getString(R.string.USER_SUPPORT_TYPE_LEGAL),
                    getString(R.string.USER_SUPPORT_TYPE_PUB)
            };
        }

        ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(ExActivity.lastActivity,
                R.layout.spinner_layout, type_caption);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = (Spinner) findViewById(R.id.sel_type);
        spinner.setAdapter(adapter);
        spinner.setPromptId(R.string.USER_SUPPORT_SELECT_TYPE);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Gives the shown selection the same text colours as the name field; child 0 is
                // the view displaying the chosen item.
                if (parent.getChildAt(0) != null) {
                    ((TextView) parent.getChildAt(0)).setTextColor(((EditText) findViewById(R.id.txt_name)).getTextColors());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The first type is preselected, so a type is always available when sending.
        spinner.setSelection(0);
        Utils.fixBackgroundRepeat(findViewById(R.id.rl_wrapper));
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.btn_sendRequest) {
            sendTiket();
        } else {
            // Only clicks other than the send button reach the base class.
            super.onClick(v);
        }
    }

    private void sendTiket() {
        String email = ((EditText) findViewById(R.id.txt_email)).getText().toString().trim();
        String name = ((EditText) findViewById(R.id.txt_name)).getText().toString().trim();
        // Both values are trimmed first, so whitespace-only input counts as empty; the message
        // text itself is not checked and may be sent empty.
        if (name.equals("")) {
            Toast.makeText(ExActivity.lastActivity,
                    ExActivity.lastActivity.getString(R.string.ERROR_EMPTY_NAME), Toast.LENGTH_SHORT).show();
            return;
        }

        if (email.equals("")) {
            Toast.makeText(ExActivity.lastActivity,
                    ExActivity.lastActivity.getString(R.string.ERROR_NO_EMAIL), Toast.LENGTH_SHORT).show();
            return;
        }
        String text = ((EditText) findViewById(R.id.txt_problem)).getText().toString().trim();
        // Maps the spinner position to the matching key in types.
        String type = types[((Spinner) findViewById(R.id.sel_type)).getSelectedItemPosition()];

        // For the message "crash" this gives four lines: manufacturer and product, SDK level,
        // Constants.VERSION, then "crash".
        text = String.format("Device: %s\nAndroid verison: %s\nApp version:%s\n%s",
                Build.MANUFACTURER + " " + Build.PRODUCT, Build.VERSION.SDK_INT, Constants.VERSION, text);

        MultipartEntity data = new MultipartEntity();
        String id = Constants.ODIN;

        try {
            data.addPart("id", new StringBody(id, Charset.forName("UTF-8")));
            // Unlike the other parts, the type is built without an explicit charset; its value is
            // one of the keys in types.
            data.addPart("type", new StringBody(type));
            data.addPart("name", new StringBody(name, Charset.forName("UTF-8")));
            data.addPart("email", new StringBody(email, Charset.forName("UTF-8")));
            data.addPart("text", new StringBody(text, Charset.forName("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error: ", e);
        }
        // onPreAction shows the overlay before the request starts, and onResponse hides it whether
        // or not the request succeeded.
        AsyncHttpRequest.run(new AsyncHttpRequest.HttpJSONResponseWithPreAction() {
            @Override
            public void onResponse(boolean succesfull, JSONObject response) {
                setLoadingInterface(false);
                // On failure the message text stays in the field and no statistic is recorded.
                if (succesfull) {

                    Narr8Stat.addEvent(StatActions.POPUP_SUPPORT_SEND,
                            StatReferers.REFERER_ID,
                            StatReferers.POPUP_SUPPORT,
                            ExActivity.FIRST_START);
                    ((EditText) findViewById(R.id.txt_problem)).setText("");
                }
            }

            @Override
            public void onPreAction() {
                setLoadingInterface(true);
            }

        }, String.format(urlSendSupport, ExActivity.getAppLang()), data);
    }

    /**
     * Does nothing when the layout has no loading overlay.
     */
    public void setLoadingInterface(boolean show) {
        View loadingInterface = findViewById(R.id.il_loading);
        if (loadingInterface != null) {
            loadingInterface.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
