package com.landelor.fluid;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landelor.BaseActivity;
import com.landelor.User;

/**
 * Shows the score of the level just played and lets the learner go back to the previous level.
 */
public class PreviousLevelView extends LinearLayout {
	private final BaseActivity activity;
	private final TextView scoreView;

	public PreviousLevelView(BaseActivity activity) {
		super(activity);
		this.activity = activity;
		setOrientation(VERTICAL);
		scoreView = new TextView(activity);
		addView(scoreView);
		Button back = new Button(activity);
		back.setText("Go to the previous level");
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goToPreviousLevel();
			}
		});
		addView(back);
	}

	public void setScore(int score) {
		scoreView.setText("Your score: " + score);
	}

	/** Adds this view to the container, replacing what it holds if asked, shown or hidden. */
	public void showIn(ViewGroup container, boolean replace, boolean visible) {
		if (replace) {
			container.removeAllViews();
		}
		setVisibility(visible ? VISIBLE : GONE);
		container.addView(this);
	}

	private void goToPreviousLevel() {
		User.UserDataProto.Builder userData = activity.application.getListMerger().getUserDataBuilder();
		userData.setLevel(Math.max(1, userData.getLevel() - 1));
		activity.continueToNext(true);
	}
}
