package com.melnotra.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * JSON model returned by the check_for_restore request.
 */
@SuppressWarnings("javadoc")
public final class CheckForRestoreResponse extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private Boolean isAvailable;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Integer wfProtoVersion;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String workflowProtoBytes;

  /**
   * @return value or {@code null} for none
   */
  public Boolean getAvailable() {
    // The getter drops the is prefix of the field name. A null result means no value is held, so
    // check it before unboxing to boolean, which would throw NullPointerException.
    return isAvailable;
  }

  public CheckForRestoreResponse setParameter(String name, Object value) {
    return (CheckForRestoreResponse) super.set(name, value);
  }

  public CheckForRestoreResponse copy() {
    // clone routes here, so it returns a CheckForRestoreResponse.
    return (CheckForRestoreResponse) super.clone();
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
