// Replacement for the obfuscated Google API client library (com.google.a.a.*):
// AbstractGoogleJsonClient and its Builder.
package com.google.a.a.c.e.a;

import com.google.a.a.d.r;
import com.google.a.a.d.w;
import com.google.a.a.e.c_2;

public abstract class a_2 extends com.google.a.a.c.e.a_2 {
  protected a_2(a_3 builder) {
    super(builder);
  }

  public abstract static class a_3 extends com.google.a.a.c.e.a_2.a_3 {
    protected a_3(w transport, c_2 jsonFactory, String rootUrl, String servicePath,
        r httpRequestInitializer, boolean legacyDataWrapper) {
      super(transport, jsonFactory, rootUrl, servicePath, httpRequestInitializer);
    }

    /** build */
    public abstract a_2 b();

    /** setGoogleClientRequestInitializer */
    public a_3 b(com.google.a.a.c.e.c googleClientRequestInitializer) {
      super.c(googleClientRequestInitializer);
      return this;
    }

    /** setRootUrl */
    public a_3 d(String rootUrl) {
      super.g(rootUrl);
      return this;
    }

    /** setServicePath */
    public a_3 e(String servicePath) {
      super.h(servicePath);
      return this;
    }

    /** setApplicationName */
    public a_3 f(String applicationName) {
      super.i(applicationName);
      return this;
    }
  }
}
