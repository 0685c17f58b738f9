/*
 * Checks the analytics tracker through the log lines each service writes under its own tag, which
 * Robolectric's log shadow captures. setUp clears the captured log, so every test reads only the
 * lines its own calls produced. The tests cover custom dimensions that ride on the next screen hit
 * only, a purchase priced from its micros amount, a null purchase logged only as an error, and a
 * timing hit sent from a worker thread.
 */
package com.landelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {
  private LearnApplication app;

  @Before
  public void setUp() {
    app = (LearnApplication) RuntimeEnvironment.getApplication();
    ShadowLog.clear();
  }

  /**
   * Returns the messages for one tag in the order they were logged.
   */
  private static List<String> logs(String tag) {
    List<String> messages = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
      messages.add(item.msg);
    }
    return messages;
  }

  /**
   * Level and age are queued rather than sent; they must ride on the Lesson screen hit and be gone
   * by the Review hit.
   */
  @Test
  public void queuedDimensionsGoOutWithTheNextScreenOnly() {
    app.analytics.logLevel(2);
    app.analytics.logAge("18-25");
    app.analytics.logScreen("Lesson");
    app.analytics.logScreen("Review");

    List<String> hits = logs("GoogleAnalytics");
    // Lesson yields the fourth- and third-last lines, Review the last two. The comparison after
    // each line's first space expects both Lesson lines to carry the same payload.
    String lesson = hits.get(hits.size() - 4);
    assertTrue(lesson, lesson.contains("screen=Lesson") && lesson.contains("&cd1=Level 2") && lesson.contains("&cd5=18-25"));
    assertEquals(lesson.substring(lesson.indexOf(' ')), hits.get(hits.size() - 3).substring(hits.get(hits.size() - 3).indexOf(' ')));
    String review = hits.get(hits.size() - 1);
    assertTrue(review, review.contains("screen=Review") && !review.contains("&cd"));
    assertTrue(logs("Mixpanel").toString().contains("event Review"));
  }

  @Test
  public void transactionTakesItsPriceFromMicros() throws Exception {
    // The store JSON gives the price both as the display text "€4.99" and as 4990000 micros;
    // 4990000 divided by one million is the 4.99 expected in the revenue and item price.
    PurchaseActivity.PurchaseInfo info = new PurchaseActivity.PurchaseInfo("{\"productId\":\"basic1\","
        + "\"price\":\"€4.99\",\"title\":\"Basic\",\"description\":\"d\",\"price_amount_micros\":4990000,"
        + "\"price_currency_code\":\"EUR\"}");
    app.analytics.logTransaction(info, "ORDER.7");

    String hits = logs("GoogleAnalytics").toString();
    assertTrue(hits, hits.contains("&tr=4.99") && hits.contains("&cu=EUR") && hits.contains("&ti=ORDER.7"));
    assertTrue(hits, hits.contains("&ip=4.99") && hits.contains("&ic=basic1"));
    assertTrue(logs("FirebaseAnalytics").toString().contains("event ECOMMERCE_PURCHASE"));
    // The raw line separates the product id and the order id with tabs.
    assertTrue(logs("Mixpanel").toString().contains("raw TXN\tbasic1\tORDER.7"));
  }

  /**
   * A null purchase must produce only an error event carrying the order id: no transaction hit and
   * no purchase event.
   */
  @Test
  public void zeroPriceIsLoggedAsAnErrorOnly() {
    app.analytics.logTransaction(null, "ORDER.8");

    String hits = logs("GoogleAnalytics").toString();
    assertTrue(hits, hits.contains("&ea=ERROR_MSG") && hits.contains("Hack attempt? ORDER.8"));
    assertFalse(hits, hits.contains("&t=transaction"));
    assertFalse(logs("FirebaseAnalytics").toString().contains("ECOMMERCE_PURCHASE"));
  }

  @Test
  public void timingFromAWorkerThreadGoesThroughTheWorkExecutor() throws Exception {
    // logTiming is called off the main thread. join() waits for the call, and the empty task on
    // the work executor waits for the hit queued there, assuming that executor runs tasks in
    // order.
    Thread worker = new Thread(() -> app.analytics.logTiming("INIT", 1234, "APP", "cold"));
    worker.start();
    worker.join();
    app.workExecutor.submit(() -> { }).get();

    List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("GoogleAnalytics");
    String timing = hits.get(hits.size() - 1).msg;
    assertTrue(timing, timing.contains("&utt=1234") && timing.contains("&utc=INIT") && timing.contains("&utv=APP"));
  }
}
