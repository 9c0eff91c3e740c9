// Stand-in for the Facebook SDK's AppEventsConstants: the event and parameter names logged.
package com.facebook.appevents;

public class AppEventsConstants {
    /**
     * The SDK's values for both of these names differ from these.
     */
    public static final String EVENT_NAME_ACHIEVED_LEVEL = "achieved_level";
    public static final String EVENT_PARAM_LEVEL = "level";
}
