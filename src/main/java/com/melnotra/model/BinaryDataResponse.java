package com.melnotra.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Base64;
import com.google.api.client.util.Key;

/**
 * JSON model sent and returned by the binarydata and get_tables requests.
 */
@SuppressWarnings("javadoc")
public final class BinaryDataResponse extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private String blob;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Boolean isPaymentDue;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long serverTimeMillis;

  /**
   * @return the blob decoded to bytes
   */
  public byte[] getBlob() {
    // Only the getter passes blob through Base64.decodeBase64; setBlob stores the string as given,
    // so the stored form and the returned form differ.
    return Base64.decodeBase64(blob);
  }

  /**
   * @param blob blob or {@code null} for none
   */
  public BinaryDataResponse setBlob(String blob) {
    this.blob = blob;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getServerTimeMillis() {
    // The Long is returned as held; unboxing a null into a long throws NullPointerException.
    return serverTimeMillis;
  }

  /**
   * @param serverTimeMillis serverTimeMillis or {@code null} for none
   */
  public BinaryDataResponse setServerTimeMillis(Long serverTimeMillis) {
    this.serverTimeMillis = serverTimeMillis;
    return this;
  }

  public BinaryDataResponse setParameter(String name, Object value) {
    return (BinaryDataResponse) super.set(name, value);
  }

  public BinaryDataResponse copy() {
    // clone routes here, so every copy method of this class returns a BinaryDataResponse.
    return (BinaryDataResponse) super.clone();
  }

  // The inherited methods below forward to setParameter and copy.

  @Override
  public GenericJson set(String name, Object value) {
    return setParameter(name, value);
  }

  @Override
  public GenericJson clone() {
    return copy();
  }

}
