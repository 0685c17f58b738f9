/*
 * Builds the chat screen: attachLayout inflates the layout and wires the send button, then
 * onPostCreate reads the dialog from a raw resource, creates a ChatHandle over it and starts it.
 * Each message the handle reports is appended as a TextView to the message column, and once it
 * finishes a closing line is shown and sending is disabled.
 */
package com.landelor.fluid;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.landelor.ChatCallback;
import com.landelor.ChatHandle;
import com.landelor.R;
import com.landelor.database.chat.ChatMessage;
import com.landelor.model.DialogTurn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The chat screen: plays the dialog that ships with the app, line by line, and takes the
 * learner's replies.
 */
public class BasicChatActivity extends NoActionFluidActivity {
	/**
	 * Only set in createChatCallback, during onPostCreate; the send button calls reply on it.
	 */
	protected ChatHandle chatEngine;
	private LinearLayout messages;
	private EditText reply;

	@Override
	public void attachLayout(LinearLayout layout) {
		getLayoutInflater().inflate(R.layout.chat, layout);
		messages = (LinearLayout) findViewById(R.id.chat_messages);
		reply = (EditText) findViewById(R.id.reply);
		findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = reply.getText().toString();
				// Whitespace-only input is neither sent nor cleared; any other text is sent
				// untrimmed.
				if (!text.trim().isEmpty()) {
					reply.setText("");
					chatEngine.reply(text);
				}
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		createChatCallback(new ChatCallback<ChatMessage>() {
			@Override
			public void onMessage(ChatMessage message) {
				showChatMessage(message);
			}

			@Override
			public void onFinished() {
				showChatMessage(new ChatMessage(false, "Well done! That is the end of this chat."));
				findViewById(R.id.send).setEnabled(false);
			}

			@Override
			public void onResult(int query, ChatMessage result) {
				showChatMessage(result);
			}
		}).start();
	}

	/** Starts a chat over the dialog, handing what it produces to the callback. */
	protected ChatHandle createChatCallback(ChatCallback<ChatMessage> callback) {
		chatEngine = new ChatHandle(readDialog(), callback);
		return chatEngine;
	}

	/** Each line of the dialog: the bot's line, then the replies it expects, tab-separated. */
	private List<DialogTurn> readDialog() {
		List<DialogTurn> dialog = new ArrayList<DialogTurn>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				getResources().openRawResource(R.raw.primed_chat), "UTF-8"))) {
			for (String line; (line = reader.readLine()) != null; ) {
				// A line with no tab gives a turn with no expected replies; split drops trailing
				// empty strings, so a trailing tab adds no empty reply. For example Hi, tab,
				// Hello, tab, Hey gives the text Hi with the replies Hello and Hey.
				String[] parts = line.split("\t");
				List<ChatMessage> replies = new ArrayList<ChatMessage>();
				for (int i = 1; i < parts.length; i++) {
					replies.add(new ChatMessage(true, parts[i]));
				}
				dialog.add(new DialogTurn(parts[0], replies));
			}
		} catch (IOException e) {
			// A read failure becomes unchecked, so the screen fails rather than start with a
			// partial dialog.
			throw new IllegalStateException(e);
		}
		return dialog;
	}

	private void showChatMessage(ChatMessage message) {
		TextView line = new TextView(this);
		line.setText(message.text);
		line.setTextSize(18);
		// END and START are relative gravities, so the sides flip in right-to-left layouts.
		line.setGravity(message.fromUser ? Gravity.END : Gravity.START);
		messages.addView(line);
	}

	/** Shows a tip next to the view, on the colour given. */
	protected void showTip(String tip, View anchor, int colour) {
		TextView tipView = new TextView(this);
		tipView.setText(tip);
		tipView.setPadding(16, 16, 16, 16);
		tipView.setTextColor(0xFFFFFFFF);
		// colour is a colour resource id, not a colour value.
		tipView.setBackgroundColor(getResources().getColor(colour));
		PopupWindow popup = new PopupWindow(tipView, LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, true);
		popup.setOutsideTouchable(true);
		popup.showAsDropDown(anchor);
	}
}
