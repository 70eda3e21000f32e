/*
 * Wraps FlurryAgent event logging so callers can record a named event, either bare or with one
 * string parameter.
 */
package com.brarolia.simplyandroid.util;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class FlurryUtil {
    public static void logEvent(String eventName, String key, String value) {
        // Each call builds a new one-entry map for its parameter.
        HashMap<String,String> options = new HashMap<String,String>();
        options.put(key, value);
        FlurryAgent.logEvent(eventName, options);
    }

    public static void logEvent(String eventName) {
        FlurryAgent.logEvent(eventName);
    }
}
