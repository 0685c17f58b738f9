/*
 * Wraps one Mixpanel instance for the given token. track(screen) sends an event with no
 * properties, track(name, value) registers a super property, and trackEvent sends the category as
 * the event name with action, label and value as its properties.
 */
package com.landelor.database;

import android.content.Context;
import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends screens, events and user properties to Mixpanel.
 */
public class MixpanelTracker {
    public final MixpanelAPI api;

    public MixpanelTracker(Context context, String token) {
        api = MixpanelAPI.getInstance(context, token);
    }

    public void track(String screen) {
        api.track(screen, null);
    }

    /** Sets a property that goes with every later event. */
    public void track(String name, String value) {
        try {
            // A JSONException while building the properties is logged and swallowed rather than
            // passed to the caller.
            api.registerSuperProperties(new JSONObject().put(name, value));
        } catch (JSONException e) {
            Log.e("MixpanelTracker", "Property " + name, e);
        }
    }

    public void trackEvent(String category, String action, String label, int value) {
        try {
            api.track(category, new JSONObject().put("action", action).put("label", label).put("value", value));
        } catch (JSONException e) {
            Log.e("MixpanelTracker", "Event " + category, e);
        }
    }
}
