/*
 * Robolectric tests of the sign-in intro, the sign-in screen and the low-score screen, driven by
 * clicks on their views. They check the intents each screen starts, read through
 * shadowOf(...).getNextStartedActivity, and the state left in the shared LearnApplication.
 * openIntro builds the intro with a FORWARD extra naming FluidMainActivity and clicks next once.
 * The sign-in test also runs a loopback backend and waits on the app's executor before checking
 * the stored email.
 */
package com.landelor.fluid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import backend.BackendServer;
import com.landelor.LearnApplication;
import com.landelor.R;
import com.landelor.Settle;
import com.landelor.User;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
  private LearnApplication app;

  @Before
  public void setUp() {
    // Robolectric creates a new application for each test, so this is fetched again before every
    // test.
    app = (LearnApplication) RuntimeEnvironment.getApplication();
  }

  private PreSignInActivity openIntro() {
    // FORWARD names the screen to hand on to. Below it is passed on to sign-in and is absent from
    // a direct forward.
    Intent intent = new Intent(app, PreSignInActivity.class).putExtra("FORWARD", FluidMainActivity.class.getName());
    PreSignInActivity intro = Robolectric.buildActivity(PreSignInActivity.class, intent).setup().get();
    intro.findViewById(R.id.next).performClick();
    return intro;
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  @Test
  public void signUpLaterForwardsToTheTargetOnce() {
    PreSignInActivity intro = openIntro();
    assertEquals("I am new here", text(intro, R.id.subscribe_later));
    // Two clicks in all: the first only relabels the button, as the next assertion shows, and only
    // one activity is started in total.
    intro.findViewById(R.id.subscribe_later).performClick();
    assertEquals("Sign up later", text(intro, R.id.subscribe_later));
    intro.findViewById(R.id.subscribe_later).performClick();

    // Both the stored setting and the application's in-memory flag must be set.
    assertTrue(app.settings.isSignUpDeferred() && app.signupDeferred);
    Intent forward = shadowOf(intro).getNextStartedActivity();
    assertEquals(FluidMainActivity.class.getName(), forward.getComponent().getClassName());
    assertTrue(!forward.hasExtra("FORWARD"));
    // getNextStartedActivity removes the intent it returns, so null here means the clicks started
    // exactly one activity, and the check after finish means closing the intro starts none.
    assertNull(shadowOf(intro).getNextStartedActivity());
    intro.finish();
    assertNull(shadowOf(intro).getNextStartedActivity());

    // Signed up later, the launcher offers the chat and the store.
    Activity main = Robolectric.buildActivity(FluidMainActivity.class, forward).setup().get();
    assertEquals("Chat", text(main, R.id.chat));
    assertEquals("Store", text(main, R.id.store));
  }

  @Test
  public void signInChoiceCarriesTheModeAndSignsIn() throws Exception {
    PreSignInActivity intro = openIntro();
    intro.findViewById(R.id.subscribe_now).performClick();
    Intent signIn = shadowOf(intro).getNextStartedActivity();
    assertEquals(SigninActivity.class.getName(), signIn.getComponent().getClassName());
    // subscribe_now sets the "sgnmd" extra to true and passes the FORWARD target on to sign-in.
    assertTrue(signIn.getBooleanExtra("sgnmd", false));
    assertEquals(FluidMainActivity.class.getName(), signIn.getStringExtra("FORWARD"));

    BackendServer backend = Settle.startBackend(app);
    // Registers a device account of the app's own type, whose name the settings must hold once
    // sign-in ends.
    AccountManager.get(app).addAccountExplicitly(new Account("learner@example.com", LearnApplication.ACCOUNT_TYPE), null, null);
    SigninActivity signin = Robolectric.buildActivity(SigninActivity.class, signIn).setup().get();
    // Takes the activity's layout root (the first child of android.R.id.content) and clicks the
    // second child of that root's first child, found by position rather than by id.
    ViewGroup content = (ViewGroup) ((ViewGroup) signin.findViewById(android.R.id.content)).getChildAt(0);
    ((ViewGroup) content.getChildAt(0)).getChildAt(1).performClick();
    // The pause and the settle on app.executor let the sign-in's background work finish before the
    // checks. The backend is stopped only after that.
    Thread.sleep(500);
    Settle.settle(app.executor);
    backend.stop();

    assertEquals("learner@example.com", app.settings.getEmail());
    assertEquals(FluidMainActivity.class.getName(), shadowOf(signin).getNextStartedActivity().getComponent().getClassName());
    // Sign-in starts the FORWARD target and finishes its own screen.
    assertTrue(signin.isFinishing());
  }

  @Test
  public void belowTheScoreOffersReviewAndPreviousLevel() throws Exception {
    // createIntent(app, 50) asks for 50 points. A fresh user has scored 0, so the message shows 50
    // and 0, next is hidden and review is shown.
    Activity low = Robolectric.buildActivity(LowScoreActivity.class, LowScoreActivity.createIntent(app, 50)).setup().get();
    assertEquals("You need 50 points to go on. You scored 0.", text(low, R.id.less_score_message));
    assertEquals(View.GONE, low.findViewById(R.id.next).getVisibility());
    assertEquals(View.VISIBLE, low.findViewById(R.id.review).getVisibility());

    low.findViewById(R.id.review).performClick();
    assertEquals("There is not much to review yet.", ShadowToast.getTextOfLatestToast());
    assertEquals(View.GONE, low.findViewById(R.id.review).getVisibility());

    low.findViewById(R.id.play_previous_level).performClick();
    ViewGroup container = low.findViewById(R.id.play_previous_level_container);
    // The click adds exactly one PreviousLevelView to the container.
    assertEquals(1, container.getChildCount());
    assertTrue(container.getChildAt(0) instanceof PreviousLevelView);
  }

  @Test
  public void atTheScoreNextContinues() {
    // One game of 60 points meets the 50 asked below, so the screen hides review and shows the
    // "next" message.
    app.getListMerger().getUserDataBuilder().setLevel(1)
        .addGameScore(User.ScoreEntry.newBuilder().setId(1).setScore(60));
    // CALLBACK names where next leads: the click below starts FluidMainActivity and finishes the
    // low-score screen.
    Intent intent = LowScoreActivity.createIntent(app, 50).putExtra("CALLBACK", FluidMainActivity.class.getName());
    Activity low = Robolectric.buildActivity(LowScoreActivity.class, intent).setup().get();
    assertEquals(View.GONE, low.findViewById(R.id.review).getVisibility());
    assertEquals(low.getString(R.string.less_score_message_next), text(low, R.id.less_score_message));

    low.findViewById(R.id.next).performClick();
    assertEquals(FluidMainActivity.class.getName(), shadowOf(low).getNextStartedActivity().getComponent().getClassName());
    assertTrue(low.isFinishing());
  }
}
