/*
 * Stand-in for the Facebook SDK 3 Response: the outcome of a graph request, an error or the
 * signed-in user.
 */
package com.facebook;

import com.facebook.model.GraphUser;

public class Response {
    private final FacebookRequestError error;
    private final GraphUser graphUser;

    Response(FacebookRequestError error, GraphUser graphUser) {
        this.error = error;
        this.graphUser = graphUser;
    }

    public FacebookRequestError getError() {
        return error;
    }

    GraphUser getGraphUser() {
        return graphUser;
    }
}
