/*
 * Runs the onboarding screens shown before sign-in inside the layout handed over by attachLayout.
 * Next on the intro goes straight to sign-in when AppConfig.requireSignIn is set and the
 * experiment variant is 0; otherwise it asks whether the user has an account. That prompt leads to
 * sign-in or to a sign-up screen, and sign-up can be deferred. The forwarded flag is shared by
 * launchSignIn and finish, so at most one follow-up activity is started. An optional FORWARD extra
 * names the class to continue to when this screen finishes.
 */
package com.landelor.fluid;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landelor.AppConfig;
import com.landelor.R;

public class PreSignInActivity extends NoActionFluidActivity {
	private LinearLayout contentLayout;
	/**
	 * Set by the first launchSignIn or forwarding finish; later calls skip starting another
	 * activity.
	 */
	private boolean forwarded = false;
	@Override
	public void attachLayout(LinearLayout layout) {
		// Kept because the account and sign-up screens clear and re-inflate its children.
		contentLayout = layout;
		getLayoutInflater().inflate(R.layout.activity_explaining, layout);
		showIntro();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// menuItem and drawerLayout are null-checked because they may not be set yet; the drawer
		// is locked closed so onboarding cannot be skipped through it.
		if (menuItem != null)
			menuItem.setVisible(false);
		if (drawerLayout != null)
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}
	
	private void showIntro() {
		((TextView)contentLayout.findViewById(R.id.message)).setText("Hi, I am Jamie. I am going to teach you Spanish in a fun and easy way.");
		((ImageView)contentLayout.findViewById(R.id.emoticon)).setImageResource(R.drawable.fish1);
		contentLayout.findViewById(R.id.next).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The variant call uses the key and 0.1f as given; only the result 0 selects
				// direct sign-in.
				if(AppConfig.requireSignIn && application.settings.getExperiments().getVariant("supltr", 0.1f) == 0)
					launchSignIn(false);
				else
					showAccountPrompt();
			}
		});
	}
	
	private void showSignUp() {
		// Both follow-up screens reuse the word_a_day layout, relabelling and rebinding its
		// subscribe_now and subscribe_later buttons.
		contentLayout.removeAllViews();
		getLayoutInflater().inflate(R.layout.word_a_day, contentLayout);
		showMessage("Please sign up to get started!", R.drawable.fish2);
		setSubscribeNowButton("Sign up now", new OnClickListener() {
			public void onClick(View v) {
				launchSignIn(false);
			}
		});
		setSubscribeLaterButton("Sign up later", new OnClickListener() {
			public void onClick(View v) {
				// Stores the deferral in settings; signUpLater also sets the in-memory application
				// flag, logs, then finishes.
				application.settings.setSignUpDeferred(true);
				signUpLater();
			}
		});
	}
	
	private void showAccountPrompt() {
		contentLayout.removeAllViews();
		getLayoutInflater().inflate(R.layout.word_a_day, contentLayout);
		showMessage("Please tell us if you already have an account with us.", R.drawable.fish3);
		setSubscribeNowButton("I have an account", new OnClickListener() {
			public void onClick(View v) {
				// The account flag is stored before sign-in starts, and launchSignIn also passes
				// it in the intent.
				application.settings.setHasAccount(true);
				launchSignIn(true);
			}
		});
		setSubscribeLaterButton("I am new here", new OnClickListener() {
			public void onClick(View v) {
				showSignUp();
			}
		});
	}
	
	private void setSubscribeNowButton(String value, OnClickListener onClickListener) {
		TextView subscribeNowButton = contentLayout.findViewById(R.id.subscribe_now);
		subscribeNowButton.setText(value);
		subscribeNowButton.setOnClickListener(onClickListener);
	}
	
	private void setSubscribeLaterButton(String value, OnClickListener onClickListener) {
		TextView subscribeLaterButton = contentLayout.findViewById(R.id.subscribe_later);
		subscribeLaterButton.setText(value);
		subscribeLaterButton.setOnClickListener(onClickListener);
	}
	
	private void launchSignIn(boolean hasAccount) {
		// Guards against a double tap starting two SigninActivity instances.
		if (!forwarded) {
			forwarded = true;
			Intent intent = new Intent(getApplicationContext(), SigninActivity.class);
			if(getIntent().hasExtra("FORWARD")){
				// Copies all extras, FORWARD included, so sign-in can forward on. sgnmd is put
				// afterwards, so it overrides any copied value.
				intent.putExtras(getIntent());
			}
			intent.putExtra("sgnmd", hasAccount);
			startActivity(intent);
			// Calls super.finish to skip this class's forwarding finish, since sign-in already
			// received the FORWARD extras.
			super.finish();
		}
	}
	
	private void showMessage(String prompt, int fishResource) {
		((TextView)contentLayout.findViewById(R.id.message)).setText(prompt);
		((ImageView)contentLayout.findViewById(R.id.emoticon)).setImageResource(fishResource);
	}
	
	private void signUpLater() {
		application.analytics.logSignIn("Offline", "signup-deferred");
		application.signupDeferred = true;
		finish();
	}
	
	@Override
	public void finish() {
		// With a FORWARD extra, finishing starts a copy of this intent aimed at the named class.
		// FORWARD is removed from the copy so the target does not forward again; a class that
		// cannot be loaded becomes an IllegalStateException.
		if(getIntent().hasExtra("FORWARD")){
			String forwardClass = getIntent().getStringExtra("FORWARD");
			Log.i(TAG, "Forwading intent to " + forwardClass + " from " + this);
			if (!forwarded) {
				forwarded = true;
				Intent newIntent = new Intent(getIntent());
				newIntent.removeExtra("FORWARD");
				try {
					Class<?> forwardTo = Class.forName(forwardClass);
					newIntent.setClass(getApplicationContext(), forwardTo);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				startActivity(newIntent);
			}
		}
		super.finish();
	}

	@Override
	protected boolean handleFinishRequest() {
		// When the forward target is the main activity, this screen closes without forwarding,
		// logs the exit and reports the request as handled.
		if(FluidMainActivity.class.getName().equals(getIntent().getStringExtra("FORWARD"))) {
			super.finish();
			application.analytics.logExiting("PreSignIn", "", 0);
			return true;
		} else
			return super.handleFinishRequest();
	}
}
