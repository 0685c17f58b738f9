/*
 * Extends the basic chat screen with a row of tappable hint words taken from the first suggested
 * reply of the current dialog turn. createChatCallback wraps the caller's callback so messages and
 * results not from the user refresh the hints before being passed on unchanged. showHintWords
 * splits the reply into distinct tokens and adds a styled button for each. It may also show a
 * one-time tip on the first button after a delay.
 */
package com.landelor.fluid;

import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landelor.AppConfig;
import com.landelor.ChatCallback;
import com.landelor.ChatHandle;
import com.landelor.HintClickListener;
import com.landelor.R;
import com.landelor.database.chat.ChatMessage;
import com.landelor.model.DialogTurn;
import com.landelor.view.FlowingText;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class PrimedChatActivity extends BasicChatActivity {
		
	FlowingText hintWords;
	
	HintClickListener hintClickListener;
	
	@Override
	public void attachLayout(LinearLayout layout) {
		super.attachLayout(layout);
		hintWords = findViewById(R.id.hint_words);
		hintWords.setVisibility(View.VISIBLE);

		View holder = findViewById(R.id.placeholder_container);
		// Container height and placeholder bottom padding both grow by 50 pixels alongside the
		// now-visible hint row.
		holder.getLayoutParams().height = holder.getLayoutParams().height + 50;

		View placeHolder = findViewById(R.id.placeholder);
		placeHolder.setPadding(placeHolder.getPaddingLeft(), placeHolder.getPaddingTop(), placeHolder.getPaddingRight(), placeHolder.getPaddingBottom() + 50);
		
		hintClickListener = new HintClickListener(this);
		hintWords.setTextClickListener(hintClickListener);
	}

    @Override
	protected ChatHandle createChatCallback(
			final ChatCallback<ChatMessage> callback) {
		
		// Each callback method forwards to the caller's callback after any hint update, so the
		// caller still sees every message, including the user's.
		return super.createChatCallback(new ChatCallback<ChatMessage>() {
			
			@Override
			public void onMessage(ChatMessage msg) {
				if (!msg.fromUser)
					onChatMessage(msg);
				callback.onMessage(msg);
			}

			@Override
			public void onFinished() {
				callback.onFinished();
			}

			@Override
			public void onResult(int query, ChatMessage result) {
				if (!result.fromUser)
					onChatMessage(result);
				callback.onResult(query, result);
			}
			
        });
	}
	
	private void onChatMessage(ChatMessage msg) {
		if (!msg.fromUser) {
			showHintWords(chatEngine.getCurrentTurn());
		}
	}

	private void showHintWords(DialogTurn turn) {
		// Cleared before the early returns, so a turn with no usable reply leaves no stale hints
		// from the previous turn.
		hintWords.removeAllViews();
		if (turn.getReplies().size() == 0)
			return;
		// Only the first reply is tokenized; other replies give no hints.
		String sentence = turn.getReplies().get(0).text;
		if (sentence == null || sentence.isEmpty())
			return;
		StringTokenizer st = new StringTokenizer(sentence, AppConfig.WORD_DELIMS);
		// A HashSet drops repeated tokens, so a word appearing twice gets one button, and
		// iteration order need not follow the sentence.
		Set<String> words = new HashSet<String>();
		for (;st.hasMoreElements();) {
			String token = st.nextToken();
			if (token.length() > 0)
				words.add(token);
		}
		
		for (String word : words) {
			TextView tv = hintWords.addWord(word, application.buttonFont, R.style.FlowingTextViewButton, 8, 0);
			tv.setBackgroundResource(R.drawable.flowing_text_button);
			MarginLayoutParams tvParams = (MarginLayoutParams) tv
					.getLayoutParams();
			
			tvParams.leftMargin = 4;
			tvParams.rightMargin = 4;

		}
		// The 1000 ms delay lets the buttons be laid out before the tip is anchored to the first
		// one.
		if (application.settings.shouldShowHintTip()) {
			hintWords.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// Rechecks the row because a later turn may have cleared it meanwhile; the tip
					// is marked shown only when actually displayed.
					if (hintWords.getChildCount() != 0) {
						application.settings.markHintTipShown();
						View v = hintWords.getChildAt(0);
						String tip = getString(R.string.primed_chat_text_tip);
						showTip(tip, v, R.color.brown_box);
					}
				}
			}, 1000);
			
		}
		
	}

}
