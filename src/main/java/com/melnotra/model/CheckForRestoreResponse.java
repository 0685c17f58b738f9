package com.melnotra.model;

import com.google.a.a.e.b_2;
import com.google.a.a.g.p;
import com.google.a.a.g.s;

/**
 * JSON model returned by the check_for_restore request.
 */
@SuppressWarnings("javadoc")
public final class CheckForRestoreResponse extends b_2 {

  /**
   * The value may be {@code null}.
   */
  @s
  private Boolean isAvailable;

  /**
   * The value may be {@code null}.
   */
  @s
  private Integer wfProtoVersion;

  /**
   * The value may be {@code null}.
   */
  @s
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
    return (CheckForRestoreResponse) super.b(name, value);
  }

  public CheckForRestoreResponse copy() {
    // clone, d and e() all route here, so each returns a CheckForRestoreResponse.
    return (CheckForRestoreResponse) super.d();
  }

  // The inherited methods below forward to setParameter and copy.

  @Override
  public b_2 b(String name, Object value) {
    return setParameter(name, value);
  }

  @Override
  public Object clone() {
    return copy();
  }

  @Override
  public b_2 d() {
    return copy();
  }

  @Override
  public p e() {
    return copy();
  }

  @Override
  public p e(String name, Object value) {
    return setParameter(name, value);
  }

}
