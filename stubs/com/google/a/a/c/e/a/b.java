// Replacement for the obfuscated Google API client library (com.google.a.a.*):
// AbstractGoogleJsonClientRequest.
package com.google.a.a.c.e.a;

public abstract class b<T> extends com.google.a.a.c.e.b<T> {
  protected b(a_2 client, String method, String uriTemplate, Object content,
      Class<T> responseClass) {
    super(client, method, uriTemplate, content, responseClass);
  }

  /** set */
  @SuppressWarnings("unchecked")
  public b<T> c(String name, Object value) {
    return (b<T>) super.d(name, value);
  }
}
