// Replacement for the obfuscated Google HTTP client library (com.google.a.a.*): Preconditions.
package com.google.a.a.g;

public final class ac {
  private ac() {
  }

  /** checkArgument */
  public static void b(boolean expression, String message, Object... args) {
    if (!expression) {
      throw new IllegalArgumentException(String.format(message, args));
    }
  }

  /** checkNotNull */
  public static <T> T a(T reference, String message) {
    if (reference == null) {
      throw new NullPointerException(message);
    }
    return reference;
  }
}
