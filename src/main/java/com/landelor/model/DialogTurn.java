package com.landelor.model;

import com.landelor.database.chat.ChatMessage;

import java.util.List;

/**
 * One turn of a dialog: the bot's line and the replies it expects from the user.
 */
public class DialogTurn {
	public final String text;
	private final List<ChatMessage> replies;

	public DialogTurn(String text, List<ChatMessage> replies) {
		this.text = text;
		this.replies = replies;
	}

	public List<ChatMessage> getReplies() {
		return replies;
	}
}
