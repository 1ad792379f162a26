/*
 * Stand-in for the Facebook SDK 3 WebDialog (Facebook's web pages are not reached here): the
 * requests dialog shows the title and message it is given with Send and Cancel. Send sends the
 * request as a graph request of the session ("me/apprequests", see Request) and reports its id,
 * or the request's error; Cancel or Back reports FacebookOperationCanceledException.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

import java.util.concurrent.atomic.AtomicLong;

public class WebDialog extends Dialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    /**
     * Request ids come from a counter in this process, counting up from 1001, and not from
     * Facebook.
     */
    private static final AtomicLong requestIds = new AtomicLong(1000);

    private final Session session;
    private final Bundle params;
    private final OnCompleteListener listener;
    private boolean completed;

    WebDialog(Context context, Session session, Bundle params, OnCompleteListener listener) {
        super(context);
        this.session = session;
        this.params = params == null ? new Bundle() : params;
        this.listener = listener;

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(context);
        text.setText(this.params.getString("title", "") + "\n" + this.params.getString("message", ""));
        layout.addView(text);
        Button send = new Button(context);
        send.setText("Send");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        layout.addView(send);
        Button cancel = new Button(context);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        layout.addView(cancel);
        setContentView(layout);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                complete(null, new FacebookOperationCanceledException("User canceled request"));
            }
        });
    }

    private void send() {
        Response response = new Request(session, "me/apprequests", params, HttpMethod.POST, null).executeAndWait();
        if (response.getError() != null) {
            complete(null, new FacebookException(response.getError().getErrorMessage()));
        } else {
            Bundle values = new Bundle();
            // Only the request id is returned here, where the SDK's result also lists the
            // recipients as to[0], to[1] and so on.
            values.putString("request", String.valueOf(requestIds.incrementAndGet()));
            complete(values, null);
        }
        dismiss();
    }

    private void complete(Bundle values, FacebookException error) {
        if (completed)
            return;
        completed = true;
        if (listener != null)
            listener.onComplete(values, error);
    }

    public static class RequestsDialogBuilder {
        private final Context context;
        private final Session session;
        private final Bundle params;
        private OnCompleteListener listener;

        public RequestsDialogBuilder(Context context, Session session, Bundle params) {
            this.context = context;
            this.session = session;
            this.params = params;
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, session, params, listener);
        }
    }
}
