/*
 * Checks the German app's entry points and reward tables. A signed-out launch of the main activity
 * must start the intro screen and finish itself, and that intro must then open with its greeting.
 * The application's milestone, badge and share-title methods are called directly with word counts
 * on both sides of each threshold.
 */
package com.beldatro.speak.learn.german;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import com.landelor.Sharer;
import com.landelor.fluid.FluidMainActivity;
import com.landelor.fluid.PreSignInActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LearnGermanTest {
  @Test
  public void launcherSignedOutOpensTheIntro() {
    // setup() runs the activity through create, start and resume, so any redirect it makes is
    // already recorded when the shadow is read.
    Activity main = Robolectric.buildActivity(FluidMainActivity.class).setup().get();
    Intent next = shadowOf(main).getNextStartedActivity();
    assertEquals(PreSignInActivity.class.getName(), next.getComponent().getClassName());
    // The main activity's class name travels in the FORWARD extra, so the intro screen receives
    // the class to return to.
    assertEquals(FluidMainActivity.class.getName(), next.getStringExtra("FORWARD"));
    assertTrue(main.isFinishing());

    // The intro is built from the intent that was captured, extras included, as the system would
    // deliver it.
    Activity intro = Robolectric.buildActivity(PreSignInActivity.class, next).setup().get();
    TextView message = intro.findViewById(com.landelor.R.id.message);
    assertTrue(message.getText().toString().startsWith("Hi, I am Jamie."));
  }

  @Test
  public void milestonesAndBadges() {
    // A count that equals a milestone yields the next one: 49 gives 50, while 50 gives 100, and
    // likewise 5000 gives 10000.
    LearnGerman app = (LearnGerman) RuntimeEnvironment.getApplication();
    assertEquals(50, app.getNextMilestone(49));
    assertEquals(100, app.getNextMilestone(50));
    assertEquals(5000, app.getNextMilestone(4999));
    assertEquals(10000, app.getNextMilestone(5000));

    // 730 words earn the badge of the highest milestone reached, 500, with 1000 next; 1500 earns
    // the 1000 badge and its share object id.
    Sharer.WordBadge badge = app.getWordBadge(730);
    assertEquals(500, badge.numWords);
    assertEquals(1000, badge.nextMilestone);
    assertEquals(R.drawable.words_500, badge.drawable);
    assertEquals(R.drawable.words_1000, app.getWordBadge(1500).drawable);
    assertEquals("FACEBOOK_OBJECT_ID_1000", app.getWordBadge(1500).facebookObjectId);
    // No badge is expected below the first badge tier (40 words), nor at 5000.
    assertNull(app.getWordBadge(40));
    assertNull(app.getWordBadge(5000));

    assertTrue(app.getShareTitle(730).contains("730"));
  }
}
