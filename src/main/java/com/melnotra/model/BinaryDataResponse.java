package com.melnotra.model;

import com.google.a.a.e.b_2;
import com.google.a.a.e.h;
import com.google.a.a.g.e;
import com.google.a.a.g.p;
import com.google.a.a.g.s;

/**
 * JSON model sent and returned by the binarydata and get_tables requests.
 */
@SuppressWarnings("javadoc")
public final class BinaryDataResponse extends b_2 {

  /**
   * The value may be {@code null}.
   */
  @s
  private String blob;

  /**
   * The value may be {@code null}.
   */
  @s
  private Boolean isPaymentDue;

  /**
   * The value may be {@code null}.
   */
  @h
  @s
  private Long serverTimeMillis;

  /**
   * @return the blob decoded to bytes
   */
  public byte[] getBlob() {
    // Only the getter passes blob through e.a; setBlob stores the string as given, so the stored
    // form and the returned form differ.
    return e.a(blob);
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
    return (BinaryDataResponse) super.b(name, value);
  }

  public BinaryDataResponse copy() {
    // clone, d and e() all route here, so every copy method of this class returns a
    // BinaryDataResponse.
    return (BinaryDataResponse) super.d();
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
