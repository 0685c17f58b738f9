/*
 * Robolectric tests of PrimedChatActivity. The first turn shows its question and hint words, and
 * tapped hints build the reply. A sent reply that matches the hints moves the chat to its next
 * question and hints, while a different reply leaves the hints unchanged. The hint tip pops up
 * only once across two activities. The helpers hints and tap read and click the TextView children
 * of the hint_words container.
 */
package com.landelor.fluid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.landelor.LearnApplication;
import com.landelor.R;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrimedChatActivityTest {
  private static Set<String> hints(PrimedChatActivity chat) {
    ViewGroup hintWords = chat.findViewById(R.id.hint_words);
    Set<String> words = new HashSet<>();
    for (int i = 0; i < hintWords.getChildCount(); i++) {
      // add returns false for a word already seen, so a repeated hint word fails the test here.
      assertTrue(words.add(((TextView) hintWords.getChildAt(i)).getText().toString()));
    }
    return words;
  }

  private static void tap(PrimedChatActivity chat, String word) {
    ViewGroup hintWords = chat.findViewById(R.id.hint_words);
    for (int i = 0; i < hintWords.getChildCount(); i++) {
      // The match is exact and case-sensitive, so a word that no hint shows clicks nothing.
      if (((TextView) hintWords.getChildAt(i)).getText().toString().equals(word)) {
        hintWords.getChildAt(i).performClick();
      }
    }
  }

  @Test
  public void firstTurnShowsTheExpectedReplysWords() {
    PrimedChatActivity chat = Robolectric.buildActivity(PrimedChatActivity.class).setup().get();
    ViewGroup messages = chat.findViewById(R.id.chat_messages);
    assertEquals("Hallo! Wie heißt du?", ((TextView) messages.getChildAt(0)).getText().toString());
    assertEquals(Set.of("Ich", "heiße", "Anna"), hints(chat));
  }

  @Test
  public void tappedHintsMakeTheReplyThatMovesTheChatOn() {
    PrimedChatActivity chat = Robolectric.buildActivity(PrimedChatActivity.class).setup().get();
    tap(chat, "Ich");
    tap(chat, "heiße");
    // No hint reads "anna", so this tap does nothing and the reply keeps three words.
    tap(chat, "anna");
    tap(chat, "Anna");
    TextView reply = chat.findViewById(R.id.reply);
    assertEquals("Ich heiße Anna", reply.getText().toString());

    // The appended "!" does not stop the send from moving the chat on, as checked below.
    reply.append("!");
    chat.findViewById(R.id.send).performClick();
    ViewGroup messages = chat.findViewById(R.id.chat_messages);
    assertEquals("Freut mich, Anna! Woher kommst du?", ((TextView) messages.getChildAt(2)).getText().toString());
    assertEquals(Set.of("Ich", "komme", "aus", "Berlin"), hints(chat));

    // Hamburg instead of the hinted Berlin: the hints stay the same, so this turn does not
    // advance.
    reply.setText("Ich komme aus Hamburg");
    chat.findViewById(R.id.send).performClick();
    assertEquals(Set.of("Ich", "komme", "aus", "Berlin"), hints(chat));
  }

  @Test
  public void hintTipShowsOnceAcrossChats() {
    LearnApplication app = (LearnApplication) RuntimeEnvironment.getApplication();
    Robolectric.buildActivity(PrimedChatActivity.class).setup();
    // idleFor runs main-looper tasks due within the next second, so a tip posted with such a delay
    // is showing by the next line.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    PopupWindow tip = shadowOf(app).getLatestPopupWindow();
    assertNotNull(tip);
    assertEquals(app.getString(R.string.primed_chat_text_tip), ((TextView) tip.getContentView()).getText().toString());
    // Showing the tip turns this application setting off, and the second activity below reads the
    // same application.
    assertTrue(!app.settings.shouldShowHintTip());

    Robolectric.buildActivity(PrimedChatActivity.class).setup();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    // Still the first popup: the second chat showed no tip of its own.
    assertSame(tip, shadowOf(app).getLatestPopupWindow());
  }
}
