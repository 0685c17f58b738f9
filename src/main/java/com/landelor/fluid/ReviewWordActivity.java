package com.landelor.fluid;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.landelor.BaseActivity;
import com.landelor.LearnApplication;

/**
 * Lists the words the learner has met, the least mastered first.
 */
public class ReviewWordActivity extends BaseActivity {
	/** The review screen's intent, or null when there is no word to review. */
	public static Intent createIntent(LearnApplication app, boolean probe) {
		if (app.userDatabase.countScores() == 0) {
			return null;
		}
		return new Intent(app, ReviewWordActivity.class);
	}

	@Override
	protected void initActivity(Bundle savedInstanceState) {
		super.initActivity(savedInstanceState);
		ListView list = new ListView(this);
		list.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1,
				application.userDatabase.queryReport(4), new String[] {"_id"},
				new int[] {android.R.id.text1}, 0));
		setContentView(list);
	}
}
