/*
 * Shows the result screen after a level, which either asks the player to try again or lets them
 * continue, based on the level score versus a required minimum. createIntent packs that minimum
 * and a serialized config (tip action and three drawers hidden) into the launching intent.
 * initActivity reads the minimum and wires the three buttons. onResume then picks one of two
 * states. In the below-minimum state review and previous-level options show and next is hidden;
 * otherwise only next shows. Click handling follows the same split, and the review path replaces
 * this screen with the review screen.
 */
package com.landelor.fluid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.landelor.BaseActivity;
import com.landelor.LearnApplication;
import com.landelor.R;
import com.landelor.Workflow.ConfigProto;
import com.landelor.Workflow.ConfigProto.Action;
import com.landelor.Workflow.ConfigProto.Drawer;

public class LowScoreActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Extra key written by createIntent and read back in initActivity, so both sides must use this
	 * same constant.
	 */
	private static String minScoreKey = "min_score_required";
	
	/**
	 * Minimum score read from the intent, -1 when the extra is absent; with -1 any level score of
	 * -1 or more takes the passing branch in onResume.
	 */
	private int requiredScore;
	
	public static Intent createIntent(LearnApplication app, int minScoreRequired) {
		ConfigProto.Builder config = ConfigProto.newBuilder();
		config.addHideAction(Action.TIP);
		config.addHideDrawer(Drawer.CONVERSATION);
		config.addHideDrawer(Drawer.SITUATION);
		config.addHideDrawer(Drawer.WORD);
		Intent i = new Intent(app.getApplicationContext(), LowScoreActivity.class);
		i.putExtra("config", config.build().toByteArray());
		i.putExtra(minScoreKey, minScoreRequired);
		return i;
	}
	
	@Override
	protected void configureNoDrawer() {
	}
	
	@Override
	protected void initActivity(Bundle savedInstanceState) {
		requiredScore = getIntent().getIntExtra(minScoreKey, -1);
		super.initActivity(savedInstanceState);
		setContentView(R.layout.less_score_activity);
		TextView messageView = ((TextView)findViewById(R.id.less_score_message));
		messageView.setText(getString(R.string.less_score_message, requiredScore, getLevel().getScore()));
		findViewById(R.id.review).setOnClickListener(this);
		findViewById(R.id.play_previous_level).setOnClickListener(this);
		findViewById(R.id.next).setOnClickListener(this);
		
		// A null bundle means first creation, so the low-score event is logged once and not again
		// when the activity is recreated from saved state.
		if (savedInstanceState == null) {
			application.analytics.logLowScore(toString(), getLevel().getScore());
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		TextView messageView = ((TextView)findViewById(R.id.less_score_message));

		// computeTotalPoints runs on every resume, before the branch, whichever state is shown.
		int levelPoints = getLevel().getScore();
		computeTotalPoints();
		
		// Example: required 70, level score 55, so 70 > 55 and the retry state is shown; a score
		// of 70 or more shows only the next button.
		if (requiredScore > levelPoints) {
			findViewById(R.id.next).setVisibility(View.GONE);
			findViewById(R.id.review).setVisibility(View.VISIBLE);
			findViewById(R.id.play_previous_level_container).setVisibility(View.VISIBLE);
			((ImageView)findViewById(R.id.emoticon)).setImageResource(R.drawable.fish4);
			// Hide the review button shortly after if there is nothing to review
			application.handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// The intent built here is discarded; only its null result matters, and the
					// true argument differs from the false used by the click handler.
					Intent reviewIntent =ReviewWordActivity.createIntent(application, true);
					if (reviewIntent == null) {
						findViewById(R.id.review).setVisibility(View.GONE);						
					}
				}
			}, 200);
			messageView.setText(getString(R.string.less_score_message, requiredScore, levelPoints));
		} else {
			findViewById(R.id.next).setVisibility(View.VISIBLE);
			findViewById(R.id.review).setVisibility(View.GONE);
			findViewById(R.id.play_previous_level_container).setVisibility(View.GONE);
			((ImageView)findViewById(R.id.emoticon)).setImageResource(R.drawable.fish1);
			messageView.setText(R.string.less_score_message_next);
		}

	}
	
	@Override
	public String toString() {
		// Falls back to the plain object string until application, settings and level are all
		// available, so logging can call it early. Otherwise it appends the times-played count
		// looked up by the level score.
		return application == null || application.settings == null || getLevel() == null ? 
				super.toString() :
				super.toString() 
				+ " TIMES " 
				+ application.settings.getTimesPlayed(getLevel().getScore());
	}

	@Override
	public void onBackPressed() {
		// Logged before super.onBackPressed, while the level is still reachable.
		application.analytics.logExiting(toString(), "", getLevel().getScore());
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.review) {
			Intent reviewIntent =ReviewWordActivity.createIntent(application, false);
			if (reviewIntent == null) {
				findViewById(R.id.review).setVisibility(View.GONE);
				showInfo(getString(R.string.not_much_to_review));
			} else {
				application.analytics.logLowScoreReview(toString(), getLevel().getScore());
				// Passes this screen's CALLBACK extra on to the review screen; finishing
				// afterwards keeps this screen off the back stack.
				reviewIntent.putExtra("CALLBACK", getIntent().getStringExtra("CALLBACK"));
				startActivity(reviewIntent);
				finish();
			}
		} else if (v.getId() == R.id.play_previous_level) {
			// The button hides itself on first use, so a repeated click cannot insert a second
			// PreviousLevelView into the container.
			if (v.getVisibility() != View.GONE) {
				v.setVisibility(View.GONE);
				PreviousLevelView mPreviousLevel = new PreviousLevelView(this);
				mPreviousLevel.setScore(getLevel().getScore());
				mPreviousLevel.showIn((ViewGroup)findViewById(R.id.play_previous_level_container), true, true);
			}
		} else if (v.getId() == R.id.next) {
			// Checks the score again instead of trusting button visibility, so continueToNext only
			// runs when the minimum is met.
			if (requiredScore <= getLevel().getScore()) {
				continueToNext(true);
			}
		}
	}

}
