/*
 * Starts the app under Robolectric the way a launcher would, with a loopback backend, and prints
 * what ends up on the screen. System properties choose the activity, intent extras, a signed-in
 * account, view ids to tap, a phrase to speak and a screenshot path. run() chains the helpers:
 * start() builds an activity and settles, follow() chases every activity that was started,
 * settle() advances the main looper while background threads get real time, and dump() prints the
 * visible view tree. Every step reads or changes the single application instance, so the order of
 * steps in run() is the order the app experiences them.
 */
package com.beldatro.speak.learn.german;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import backend.BackendServer;
import com.landelor.LearnApplication;
import com.landelor.Settle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a test: starts the app as the launcher would, under Robolectric (the host), with the
 * replacement backend of stubs/ on loopback, and prints what is on the screen. Only -Dtest=RunApp
 * runs it:
 *
 *   mvn -q test -Dtest=RunApp [-Dactivity=com.landelor.PurchaseActivity] [-Dextras=key=value,...]
 *       [-Daccount=learner@example.com] [-Dtaps=id,...] [-Dspeak="Guten Tag"] [-Dscreenshot=target/app-screen.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

  @Test
  public void run() throws Exception {
    // Robolectric keeps the logs written while the application was created; they are printed here,
    // and only then is the stream pointed at stdout, so that later lines appear live.
    for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
      System.out.println(item.tag + ": " + item.msg); // what the app logged while it was created
    }
    ShadowLog.stream = System.out;
    LearnApplication app = (LearnApplication) RuntimeEnvironment.getApplication();
    // The backend starts before any activity exists, so the backend URL setting already points at
    // it when the first screen makes requests.
    BackendServer backend = Settle.startBackend(app);

    // The device: a German voice for the speech engine, which answers the app's start-up.
    ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
    // The engine's start-up is answered by hand through its stored listener; German has to be
    // registered first, or the wrapper takes the language-missing path.
    Shadows.shadowOf(app.tts.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    // An empty account skips sign-in. Otherwise a device account is added with a "store" token and
    // the email setting, which is what the store screen looks for.
    String account = System.getProperty("account", "");
    if (!account.isEmpty()) {
      Account deviceAccount = new Account(account, LearnApplication.ACCOUNT_TYPE);
      AccountManager.get(app).addAccountExplicitly(deviceAccount, null, null);
      AccountManager.get(app).setAuthToken(deviceAccount, "store", "token-of-" + account);
      app.settings.setEmail(account);
    }
    // Lets the work set off by the engine's start-up and the sign-in finish before the first
    // screen is built.
    settle();

    String name = System.getProperty("activity", "");
    // With no activity named, the package's launch intent is used. Otherwise the intent is
    // explicit, so start() can always read a component from it.
    Intent intent = name.isEmpty()
        ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
        : new Intent().setClassName(app, name);
    // The default empty string splits into one empty entry, which has no '=' and is skipped.
    // Values split at the first '=' only, so "name=a=b" keeps "a=b".
    for (String extra : System.getProperty("extras", "").split(",")) {
      String[] pair = extra.split("=", 2);
      if (pair.length == 2) {
        // Types are guessed from the text: "level=3" becomes an int, "pro=true" a boolean,
        // anything else a string. Digits beyond int range make parseInt throw.
        if (pair[1].matches("-?[0-9]+")) {
          intent.putExtra(pair[0], Integer.parseInt(pair[1]));
        } else if (pair[1].equals("true") || pair[1].equals("false")) {
          intent.putExtra(pair[0], Boolean.parseBoolean(pair[1]));
        } else {
          intent.putExtra(pair[0], pair[1]);
        }
      }
    }
    // start() then follow(): a launcher activity that redirects, such as main to intro, ends with
    // the intro as the current activity.
    Activity activity = follow(start(intent));
    for (String id : System.getProperty("taps", "").split(",")) {
      if (!id.isEmpty()) {
        // Ids are resolved by resource name in the app's package, so a tap names the id as written
        // in the layout.
        View view = activity.findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName()));
        System.out.println("tap #" + id + (view == null ? ": not on screen" : ""));
        if (view != null) {
          view.performClick();
          // Each click settles and then follows any screen it opened, so the next tap looks for
          // its view in whichever activity is now on top.
          settle();
          activity = follow(activity);
        }
      }
    }
    String speak = System.getProperty("speak", "");
    if (!speak.isEmpty()) {
      // The last spoken text is read from the shadow engine, which records what speak() was given.
      app.tts.speakString(speak);
      System.out.println("speech engine status " + app.tts.getStatus() + ", last spoken: \""
          + Shadows.shadowOf(app.tts.tts).getLastSpokenText() + "\"");
    }

    View root = activity.getWindow().getDecorView();
    System.out.println("=== screen of " + activity.getClass().getName() + " (application "
        + app.getClass().getName() + ")");
    System.out.println("title: " + activity.getTitle());
    // Only the main window is dumped here; a dialog has its own window and is printed separately
    // below.
    dump(root, "");
    if (ShadowToast.getTextOfLatestToast() != null) {
      System.out.println("toast: \"" + ShadowToast.getTextOfLatestToast() + "\"");
    }
    Dialog dialog = ShadowDialog.getLatestDialog();
    // Only the latest dialog is considered, and only if it is still showing, so a dismissed one is
    // not printed.
    if (dialog != null && dialog.isShowing()) {
      System.out.println("=== dialog");
      dump(dialog.getWindow().getDecorView(), "");
    }
    // The default path is not empty, so a screenshot is taken unless -Dscreenshot= is passed with
    // no value.
    String shot = System.getProperty("screenshot", "target/app-screen.png");
    if (!shot.isEmpty()) {
      // The bitmap takes the decor view's laid-out size. The class's native graphics mode is what
      // makes draw() put real pixels into it.
      Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      File out = new File(shot);
      // The parent is taken from the absolute path, because a bare file name has no parent of its
      // own and getParentFile() would return null.
      out.getAbsoluteFile().getParentFile().mkdirs();
      try (OutputStream os = new FileOutputStream(out)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
      }
      System.out.println("screenshot: " + out.getAbsolutePath());
    }
    backend.stop();
  }

  @SuppressWarnings("unchecked")
  private static Activity start(Intent intent) throws Exception {
    // The activity class is loaded by name from the intent's component, which explicit and launch
    // intents both carry.
    Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
    settle();
    return activity;
  }

  /** Follows the activities the screen starts, as the system would. */
  private static Activity follow(Activity activity) throws Exception {
    // Each started intent becomes the new current activity, and its own started intents are read
    // next, so a chain A to B to C ends at C.
    for (Intent next; (next = Shadows.shadowOf(activity).getNextStartedActivity()) != null; ) {
      System.out.println("started " + next.getComponent().getClassName());
      activity = start(next);
    }
    return activity;
  }

  /** Lets the main looper, its clock moving on with the wait, and the app's background work run. */
  private static void settle() throws InterruptedException {
    // Twenty rounds of 50 ms give about one second of both looper clock and wall time. The clock
    // lets posts delayed up to that long run; the sleep lets threads off the main looper progress.
    for (int i = 0; i < 20; i++) {
      Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(50);
    }
  }

  private static void dump(View v, String indent) {
    // Hidden and gone views are skipped along with their whole subtree.
    if (v.getVisibility() != View.VISIBLE) {
      return;
    }
    String id = "";
    if (v.getId() != View.NO_ID) {
      // An id with no resource entry name makes the lookup throw; the view is then printed as if
      // it had no id.
      try {
        id = " #" + v.getResources().getResourceEntryName(v.getId());
      } catch (RuntimeException ignored) {
        // id without a name
      }
    }
    // Text views are always printed, other views only when they have a named id. Nesting is
    // indented only under named views, so unnamed layout containers add no depth.
    if (v instanceof TextView) {
      System.out.println(indent + v.getClass().getSimpleName() + id + ": \"" + ((TextView) v).getText() + "\"");
    } else if (!id.isEmpty()) {
      System.out.println(indent + v.getClass().getSimpleName() + id);
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        dump(g.getChildAt(i), indent + (id.isEmpty() ? "" : "  "));
      }
    }
  }
}
