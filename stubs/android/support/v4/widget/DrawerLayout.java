// Replacement for the support library's DrawerLayout: a frame holding the screen's content and
// its drawer lock mode (the drawer itself is not part of this program).
package android.support.v4.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
  public static final int LOCK_MODE_LOCKED_CLOSED = 1;

  private int lockMode;

  public DrawerLayout(Context context) {
    super(context);
  }

  public void setDrawerLockMode(int lockMode) {
    this.lockMode = lockMode;
  }
}
