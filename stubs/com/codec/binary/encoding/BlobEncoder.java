// Replacement for the BlobEncoder library: encodes a blob as Base64, the way the user service
// client (com.google.a.a.g.e) decodes it.
package com.codec.binary.encoding;

import android.util.Base64;

public final class BlobEncoder {
  private static final BlobEncoder INSTANCE = new BlobEncoder();

  public static BlobEncoder getInstance() {
    return INSTANCE;
  }

  public String encode(byte[] blob) {
    return Base64.encodeToString(blob, Base64.NO_WRAP);
  }
}
