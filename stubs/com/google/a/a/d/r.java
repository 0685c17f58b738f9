// Replacement for the obfuscated Google HTTP client library (com.google.a.a.*):
// HttpRequestInitializer.
package com.google.a.a.d;

import java.net.HttpURLConnection;

public interface r {
  void initialize(HttpURLConnection connection);
}
