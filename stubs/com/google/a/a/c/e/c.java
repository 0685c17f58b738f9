// Replacement for the obfuscated Google API client library (com.google.a.a.*):
// GoogleClientRequestInitializer.
package com.google.a.a.c.e;

public interface c {
  void a(b<?> request);
}
