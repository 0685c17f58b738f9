package com.landelor.database.chat;

/**
 * One line of a chat, from the bot or from the user.
 */
public class ChatMessage {
	public final boolean fromUser;
	public final String text;

	public ChatMessage(boolean fromUser, String text) {
		this.fromUser = fromUser;
		this.text = text;
	}
}
