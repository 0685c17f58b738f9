// Replacement for the support library's AlertDialog (obfuscated names), handing on to
// android.app.AlertDialog.Builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

public class AlertDialog {
  public static class Builder {
    private final android.app.AlertDialog.Builder builder;

    public Builder(Context context) {
      builder = new android.app.AlertDialog.Builder(context);
    }

    /** setMessage */
    public Builder b(CharSequence message) {
      builder.setMessage(message);
      return this;
    }

    /** setMessage */
    public Builder b(int messageId) {
      builder.setMessage(messageId);
      return this;
    }

    /** setNegativeButton */
    public Builder b(int textId, DialogInterface.OnClickListener listener) {
      builder.setNegativeButton(textId, listener);
      return this;
    }

    /** setPositiveButton */
    public Builder a(int textId, DialogInterface.OnClickListener listener) {
      builder.setPositiveButton(textId, listener);
      return this;
    }

    /** show */
    public android.app.AlertDialog c() {
      return builder.show();
    }
  }
}
