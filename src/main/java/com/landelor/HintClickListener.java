/*
 * Appends a tapped hint word to the chat's reply field, keeping the words apart with single
 * spaces.
 */
package com.landelor;

import android.widget.EditText;
import android.widget.TextView;

import com.landelor.view.FlowingText;

/**
 * Puts a tapped hint word into the chat's reply field.
 */
public class HintClickListener implements FlowingText.TextClickListener {
	private final EditText reply;

	public HintClickListener(BaseActivity activity) {
		reply = (EditText) activity.findViewById(R.id.reply);
	}

	@Override
	public void onTextClick(TextView word) {
		// A space goes in only when the field ends in some other character, so "ich" then "bin"
		// gives "ich bin".
		if (reply.length() > 0 && reply.getText().charAt(reply.length() - 1) != ' ') {
			reply.append(" ");
		}
		reply.append(word.getText());
	}
}
