/*
 * Stand-in for the Facebook SDK 3 enum of the same name: the method of a graph request.
 */
package com.facebook;

public enum HttpMethod {
    /**
     * DELETE, which the SDK's enum has, is missing here.
     */
    GET, POST
}
