// Replacement for the obfuscated Google HTTP client library (com.google.a.a.*): Base64.
package com.google.a.a.g;

public final class e {
  private e() {
  }

  /** decodeBase64: null stays null. */
  public static byte[] a(String base64) {
    return base64 == null ? null : android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
  }
}
