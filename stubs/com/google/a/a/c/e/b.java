// Replacement for the obfuscated Google API client library (com.google.a.a.*):
// AbstractGoogleClientRequest. The URL is root URL + service path + the REST path with each
// {placeholder} filled from the @Key field of that name; the other non-null @Key fields go as
// query parameters, the content as a JSON body; the reply is parsed into the response class.
package com.google.a.a.c.e;

import com.google.a.a.g.p;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class b<T> extends p {
  private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\w+)\\}");

  private final a_2 client;
  private final String method;
  private final String uriTemplate;
  private final Object content;
  private final Class<T> responseClass;

  protected b(a_2 client, String method, String uriTemplate, Object content,
      Class<T> responseClass) {
    this.client = client;
    this.method = method;
    this.uriTemplate = uriTemplate;
    this.content = content;
    this.responseClass = responseClass;
  }

  /** set */
  @SuppressWarnings("unchecked")
  public b<T> d(String name, Object value) {
    return (b<T>) super.e(name, value);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public T execute() throws IOException {
    Map<String, Object> parameters = values();
    StringBuffer url = new StringBuffer(client.rootUrl + client.servicePath);
    Matcher matcher = PLACEHOLDER.matcher(uriTemplate);
    while (matcher.find()) {
      matcher.appendReplacement(url, Matcher.quoteReplacement(encode(parameters.remove(matcher.group(1)))));
    }
    matcher.appendTail(url);
    char separator = '?';
    for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
      url.append(separator).append(parameter.getKey()).append('=').append(encode(parameter.getValue()));
      separator = '&';
    }
    String json = content == null ? null : client.jsonFactory.toJson((p) content);
    String reply = client.transport.execute(method, url.toString(), json, client.httpRequestInitializer);
    return responseClass == Void.class ? null : (T) client.jsonFactory.parse(reply, (Class) responseClass);
  }

  private static String encode(Object value) throws IOException {
    if (value instanceof List) {
      StringBuilder joined = new StringBuilder();
      for (Object item : (List<?>) value) {
        joined.append(joined.length() == 0 ? "" : ",").append(encode(item));
      }
      return joined.toString();
    }
    return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
  }
}
