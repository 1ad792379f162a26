/*
 * Stand-in for the Facebook SDK 3 class of the same name: names of app events and their
 * parameters.
 */
package com.facebook;

public final class AppEventsConstants {
    public static final String EVENT_NAME_PURCHASED = "fb_mobile_purchase";
    public static final String EVENT_PARAM_CURRENCY = "fb_currency";
    public static final String EVENT_PARAM_CONTENT_TYPE = "fb_content_type";
    public static final String EVENT_PARAM_CONTENT_ID = "fb_content_id";
    public static final String EVENT_PARAM_NUM_ITEMS = "fb_num_items";

    private AppEventsConstants() {
    }
}
