// Replacement for the obfuscated Google API client library (com.google.a.a.*):
// AbstractGoogleClient and its Builder.
package com.google.a.a.c.e;

import com.google.a.a.d.r;
import com.google.a.a.d.w;
import com.google.a.a.e.c_2;

public abstract class a_2 {
  final w transport;
  final c_2 jsonFactory;
  final String rootUrl;
  final String servicePath;
  final r httpRequestInitializer;
  private final c requestInitializer;

  protected a_2(a_3 builder) {
    transport = builder.transport;
    jsonFactory = builder.jsonFactory;
    rootUrl = builder.rootUrl;
    servicePath = builder.servicePath;
    httpRequestInitializer = builder.httpRequestInitializer;
    requestInitializer = builder.requestInitializer;
  }

  /** initialize(request) */
  protected void a(b<?> request) {
    if (requestInitializer != null) {
      requestInitializer.a(request);
    }
  }

  public abstract static class a_3 {
    final w transport;
    final c_2 jsonFactory;
    String rootUrl;
    String servicePath;
    String applicationName;
    final r httpRequestInitializer;
    c requestInitializer;

    protected a_3(w transport, c_2 jsonFactory, String rootUrl, String servicePath,
        r httpRequestInitializer) {
      this.transport = transport;
      this.jsonFactory = jsonFactory;
      this.rootUrl = rootUrl;
      this.servicePath = servicePath;
      this.httpRequestInitializer = httpRequestInitializer;
    }

    /** build */
    public abstract a_2 b();

    /** setGoogleClientRequestInitializer */
    public a_3 c(c googleClientRequestInitializer) {
      requestInitializer = googleClientRequestInitializer;
      return this;
    }

    /** setRootUrl */
    public a_3 g(String rootUrl) {
      this.rootUrl = rootUrl;
      return this;
    }

    /** setServicePath */
    public a_3 h(String servicePath) {
      this.servicePath = servicePath;
      return this;
    }

    /** setApplicationName */
    public a_3 i(String applicationName) {
      this.applicationName = applicationName;
      return this;
    }
  }
}
