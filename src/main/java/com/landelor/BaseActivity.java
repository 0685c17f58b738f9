package com.landelor;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.protobuf.InvalidProtocolBufferException;
import com.landelor.Workflow.ConfigProto;

/**
 * Base of the app's screens: joins them to the application and to the learner's progress.
 */
public class BaseActivity extends Activity {
	public LearnApplication application;
	/** The screen's configuration, from its "config" extra. */
	protected ConfigProto config = ConfigProto.getDefaultInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (LearnApplication) getApplication();
		configureNoDrawer();
		initActivity(savedInstanceState);
	}

	protected void configureNoDrawer() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
		}
	}

	protected void initActivity(Bundle savedInstanceState) {
		byte[] configBytes = getIntent().getByteArrayExtra("config");
		if (configBytes != null) {
			try {
				config = ConfigProto.parseFrom(configBytes);
			} catch (InvalidProtocolBufferException e) {
				Log.w("BaseActivity", "Unreadable config", e);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		application.setCurrentActivity(this);
	}

	@Override
	protected void onPause() {
		if (application.getCurrentActivity() == this) {
			application.setCurrentActivity(null);
		}
		super.onPause();
	}

	/** The level the learner is on, with its score. */
	public User.ScoreEntry getLevel() {
		User.UserDataProto.Builder userData = application.getListMerger().getUserDataBuilder();
		for (User.ScoreEntry entry : userData.getGameScoreList()) {
			if (entry.getId() == userData.getLevel()) {
				return entry;
			}
		}
		return User.ScoreEntry.newBuilder().setId(userData.getLevel()).build();
	}

	/** The learner's points over all levels. */
	public int computeTotalPoints() {
		return application.getListMerger().getScore();
	}

	/** Goes on to the activity named in the CALLBACK extra, if any. */
	public void continueToNext(boolean finishThis) {
		String callback = getIntent().getStringExtra("CALLBACK");
		if (callback != null) {
			try {
				startActivity(new Intent(this, Class.forName(callback)));
			} catch (ClassNotFoundException e) {
				Log.e("BaseActivity", "Unknown CALLBACK " + callback, e);
			}
		}
		if (finishThis) {
			finish();
		}
	}

	public void showInfo(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	public void showError(CharSequence message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/** Shows whether the app is speaking. */
	public void setSpeaking(boolean speaking) {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setSubtitle(speaking ? "Speaking…" : null);
		}
	}

	/** Called, on any thread, when a backup starts to be restored. */
	public void onRestoreStarted() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showInfo("Restoring your progress…");
			}
		});
	}

	/** Called, on any thread, when the check for a backup or its restore is done. */
	public void onRestoreFinished() {
		// Screens that wait for the restore go on from here.
	}
}
