// Replacement for the support library's AlertDialog, handing on to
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

    public Builder setMessage(CharSequence message) {
      builder.setMessage(message);
      return this;
    }

    public Builder setMessage(int messageId) {
      builder.setMessage(messageId);
      return this;
    }

    public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
      builder.setNegativeButton(textId, listener);
      return this;
    }

    public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
      builder.setPositiveButton(textId, listener);
      return this;
    }

    /**
     * This stub returns the framework android.app.AlertDialog, unlike the support library, whose
     * Builder.show returns its own support AlertDialog.
     */
    public android.app.AlertDialog show() {
      return builder.show();
    }
  }
}
