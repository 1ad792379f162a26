/*
 * Stand-in for the Facebook SDK 3 Request (the graph API is not reached here). A request goes
 * through only for an open session whose token is the signed-in device account's (see
 * Session.setDeviceAccount); then "me" answers that account's user and every other request is
 * recorded (getExecutedRequests) and answered without error. Any other token gets the error
 * "Error validating access token".
 */
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private static final List<Request> executed = Collections.synchronizedList(new ArrayList<Request>());

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public static RequestAsyncTask executeMeRequestAsync(Session session, final GraphUserCallback callback) {
        Request request = new Request(session, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null)
                    callback.onCompleted(response.getGraphUser(), response);
            }
        });
        RequestAsyncTask task = new RequestAsyncTask(request);
        task.execute();
        return task;
    }

    /**
     * Here the request's callback is never called; only executeMeRequestAsync reaches it, through
     * its wrapper. The SDK's executeAndWait runs the callback with the response before it returns.
     * Nothing is sent over the network: the answer depends only on the session state and on the
     * account token set in Session.
     */
    public Response executeAndWait() {
        final String userId = Session.getAccountUserId();
        String token = Session.getAccountToken();
        if (session == null || !session.isOpened())
            return new Response(new FacebookRequestError("Session is not open"), null);
        if (token == null || !token.equals(session.getAccessToken()))
            return new Response(new FacebookRequestError("Error validating access token: the token is not valid"), null);
        if ("me".equals(graphPath) && httpMethod == HttpMethod.GET) {
            return new Response(null, new GraphUser() {
                @Override
                public String getId() {
                    return userId;
                }
            });
        }
        executed.add(this);
        return new Response(null, null);
    }

    Callback getCallback() {
        return callback;
    }

    public String getGraphPath() {
        return graphPath;
    }

    public Bundle getParameters() {
        return parameters;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    /** The requests other than "me" that went through, oldest first. */
    public static List<Request> getExecutedRequests() {
        synchronized (executed) {
            return new ArrayList<Request>(executed);
        }
    }
}
