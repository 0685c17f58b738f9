/*
 * Tests the app's speech wrapper around Robolectric's shadow TextToSpeech engine. engineStarts
 * stands in for the engine by calling the wrapper's stored init listener with a status and then
 * settling. Each test asserts the numeric status the wrapper then reports, along with its status
 * log, analytics line, toast or shutdown. The last test swaps in its own engine whose speak always
 * fails.
 */
package com.landelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import com.landelor.fluid.PreSignInActivity;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TtsWrapperTest {
  private LearnApplication app;

  @Before
  public void setUp() {
    app = (LearnApplication) RuntimeEnvironment.getApplication();
  }

  /**
   * Settle with no executors still drains the serial AsyncTask executor and idles the main looper,
   * which the wrapper's start-up work needs.
   */
  private void engineStarts(int status) throws Exception {
    shadowOf(app.tts.tts).getOnInitListener().onInit(status);
    Settle.settle();
  }

  @Test
  public void initReachesReadyAndSpeaks() throws Exception {
    // German must be available before init for the wrapper to reach status 10 and end its status
    // log with the expected marker.
    ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
    engineStarts(TextToSpeech.SUCCESS);
    assertEquals(10, app.tts.getStatus());
    assertTrue(app.tts.getStatusLog().endsWith("crtrdy"));

    app.tts.speakString("Guten Tag");
    assertEquals("Guten Tag", shadowOf(app.tts.tts).getLastSpokenText());
    assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(app.tts.tts).getQueueMode());

    AtomicInteger ran = new AtomicInteger();
    Runnable callback = ran::incrementAndGet;
    // Once the engine is ready, init runs the callback at once, since the count is 1 without any
    // settling.
    app.tts.init(false, callback);
    assertEquals(1, ran.get());
  }

  @Test
  public void missingLanguageIsLogged() throws Exception {
    // With no language registered, a successful start still ends at status 9 and logs the error
    // with its code.
    engineStarts(TextToSpeech.SUCCESS);
    assertEquals(9, app.tts.getStatus());
    assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").toString().contains("LANGUAGE_NOT_FOUND code:-2"));
  }

  @Test
  public void engineFailingToStartGivesErrorAndToast() throws Exception {
    // An engine failing to start gives status 7 and an apology toast.
    engineStarts(TextToSpeech.ERROR);
    assertEquals(7, app.tts.getStatus());
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sorry! Something went wrong."));
  }

  @Test
  public void sameSpeakFailureTwiceShutsTheEngineDown() throws Exception {
    // An activity is built so its action bar subtitle can be checked after the engine shuts down.
    PreSignInActivity activity = Robolectric.buildActivity(PreSignInActivity.class).setup().get();
    // The replacement engine's speak always returns ERROR. The first failure leaves it running;
    // the same failure a second time shuts it down, resets the status to 0 and clears the
    // subtitle.
    app.tts.tts = new TextToSpeech(app, null) {
      @Override
      public int speak(String text, int queueMode, HashMap<String, String> params) {
        return TextToSpeech.ERROR;
      }
    };
    app.tts.speakString("Hallo");
    assertTrue(!shadowOf(app.tts.tts).isShutdown());
    app.tts.speakString("Hallo");
    assertTrue(shadowOf(app.tts.tts).isShutdown());
    assertEquals(0, app.tts.getStatus());
    assertEquals(null, activity.getActionBar().getSubtitle());
  }
}
