// Replacement for the obfuscated Google HTTP client library (com.google.a.a.*): GenericJson.
package com.google.a.a.e;

import com.google.a.a.g.p;

public class b_2 extends p {
  /** set */
  public b_2 b(String name, Object value) {
    return (b_2) super.e(name, value);
  }

  /** clone */
  public b_2 d() {
    return (b_2) super.e();
  }
}
