// Stand-in for Google Analytics' Tracker: writes each hit it is sent to android.util.Log under
// "GoogleAnalytics", with the tracker's id and the current screen.
package com.google.android.gms.analytics;

import android.util.Log;
import java.util.Map;

public class Tracker {
  private final String trackingId;
  private String screen;
  private boolean exceptionReporting;

  public Tracker(String trackingId) {
    this.trackingId = trackingId;
  }

  public void setScreenName(String screen) {
    this.screen = screen;
  }

  public void enableExceptionReporting(boolean enable) {
    exceptionReporting = enable;
  }

  public void send(Map<String, String> hit) {
    Log.i("GoogleAnalytics", trackingId + " screen=" + screen + " exceptions=" + exceptionReporting + " " + hit);
  }
}
