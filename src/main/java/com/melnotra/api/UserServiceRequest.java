/*
 * Passes the client, HTTP method, URI template, body and response class to the Google API client
 * base, and narrows set's return type so chained parameter calls keep the request type.
 */
package com.melnotra.api;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;

/**
 * Base of the user service's requests.
 */
public abstract class UserServiceRequest<T> extends AbstractGoogleJsonClientRequest<T> {
  public UserServiceRequest(UserServiceClient client, String method, String uriTemplate,
      Object content, Class<T> responseClass) {
    super(client, method, uriTemplate, content, responseClass);
  }

  @SuppressWarnings("unchecked")
  public UserServiceRequest<T> set(String name, Object value) {
    return (UserServiceRequest<T>) super.set(name, value);
  }
}
