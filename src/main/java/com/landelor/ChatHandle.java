package com.landelor;

import com.landelor.database.chat.ChatMessage;
import com.landelor.model.DialogTurn;

import java.util.List;

/**
 * A running chat: plays a dialog turn by turn, checking each reply of the user against the replies
 * the turn expects.
 */
public class ChatHandle {
	private final List<DialogTurn> dialog;
	private final ChatCallback<ChatMessage> callback;
	private int turn = 0;

	public ChatHandle(List<DialogTurn> dialog, ChatCallback<ChatMessage> callback) {
		this.dialog = dialog;
		this.callback = callback;
	}

	public DialogTurn getCurrentTurn() {
		return dialog.get(turn);
	}

	public void start() {
		callback.onMessage(new ChatMessage(false, getCurrentTurn().text));
	}

	/** Takes the user's reply: a match goes on to the next turn, the last one ends the chat. */
	public void reply(String text) {
		callback.onMessage(new ChatMessage(true, text));
		for (ChatMessage expected : getCurrentTurn().getReplies()) {
			if (trim(expected.text).equalsIgnoreCase(trim(text))) {
				if (++turn < dialog.size()) {
					callback.onMessage(new ChatMessage(false, getCurrentTurn().text));
				} else {
					turn = dialog.size() - 1;
					callback.onFinished();
				}
				return;
			}
		}
		callback.onResult(turn, new ChatMessage(false, "Not quite. Try again!"));
	}

	private static String trim(String text) {
		int start = 0;
		int end = text.length();
		while (start < end && AppConfig.trimEnds.indexOf(text.charAt(start)) >= 0) {
			start++;
		}
		while (end > start && AppConfig.trimEnds.indexOf(text.charAt(end - 1)) >= 0) {
			end--;
		}
		return text.substring(start, end);
	}
}
