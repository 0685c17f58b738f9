// Replacement for the obfuscated Google HTTP client library (com.google.a.a.*): AndroidHttp.
package com.google.a.a.b.a.a;

import com.google.a.a.d.w;

public final class a_2 {
  private a_2() {
  }

  /** newCompatibleTransport */
  public static w a() {
    return new w();
  }
}
