// Replacement for the obfuscated Google API client library (com.google.a.a.*): its version.
package com.google.a.a.c;

public final class a_2 {
  public static final int a = 1;
  public static final int b = 21;
  public static final String d = "1.21.0";

  private a_2() {
  }
}
