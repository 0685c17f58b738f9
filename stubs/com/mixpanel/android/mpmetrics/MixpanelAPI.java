// Stand-in for the Mixpanel client: writes each event, super property and raw line it is sent to
// android.util.Log under "Mixpanel".
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;
import org.json.JSONObject;

public class MixpanelAPI {
  private final String token;
  private boolean exiting;

  private MixpanelAPI(String token) {
    this.token = token;
  }

  public static MixpanelAPI getInstance(Context context, String token) {
    return new MixpanelAPI(token);
  }

  public void track(String eventName, JSONObject properties) {
    Log.i("Mixpanel", token + " event " + eventName + (properties == null ? "" : " " + properties));
  }

  public void registerSuperProperties(JSONObject properties) {
    Log.i("Mixpanel", token + " properties " + properties);
  }

  public void logRaw(String line) {
    Log.i("Mixpanel", token + " raw " + line);
  }

  public void setExiting(boolean exiting) {
    this.exiting = exiting;
    Log.i("Mixpanel", token + " exiting=" + exiting);
  }
}
