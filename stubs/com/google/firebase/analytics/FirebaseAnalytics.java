// Stand-in for Firebase Analytics: writes each event with its bundle and each user property it
// is sent to android.util.Log under "FirebaseAnalytics".
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
  private static FirebaseAnalytics instance;

  public static synchronized FirebaseAnalytics getInstance(Context context) {
    if (instance == null) {
      instance = new FirebaseAnalytics();
    }
    return instance;
  }

  public void logEvent(String name, Bundle params) {
    StringBuilder text = new StringBuilder("event " + name);
    for (String key : params.keySet()) {
      text.append(' ').append(key).append('=').append(params.get(key));
    }
    Log.i("FirebaseAnalytics", text.toString());
  }

  public void setUserProperty(String name, String value) {
    Log.i("FirebaseAnalytics", "property " + name + "=" + value);
  }
}
