package com.melnotra.api;

/**
 * Base of the user service's requests.
 */
public abstract class UserServiceRequest<T> extends com.google.a.a.c.e.a.b<T> {
  public UserServiceRequest(UserServiceClient client, String method, String uriTemplate,
      Object content, Class<T> responseClass) {
    super(client, method, uriTemplate, content, responseClass);
  }

  @SuppressWarnings("unchecked")
  public UserServiceRequest<T> set(String name, Object value) {
    return (UserServiceRequest<T>) super.c(name, value);
  }
}
