/*
 * Shows a message and one button per account of the app's account type; picking one stores its
 * name as the settings' email, logs the sign-in and sets RESULT_OK. Forwarding runs at once when
 * the user data manager finds no restore to check; otherwise it waits for onRestoreFinished.
 */
package com.landelor.fluid;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landelor.LearnApplication;

/**
 * Sign-in: lists the device's accounts and records the one picked as the signed-in account. It
 * then checks for a backup to restore and goes on to the class named in the FORWARD extra.
 */
public class SigninActivity extends NoActionFluidActivity {
	private boolean forwarded = false;

	@Override
	public void attachLayout(LinearLayout layout) {
		TextView message = new TextView(this);
		message.setTextSize(20);
		layout.addView(message);
		Account[] accounts = AccountManager.get(this).getAccountsByType(LearnApplication.ACCOUNT_TYPE);
		if (accounts.length == 0) {
			message.setText("There is no account on this device. Please add one in the device's settings.");
		} else {
			// The sgnmd extra only switches the wording between signing in and signing up.
			message.setText(getIntent().getBooleanExtra("sgnmd", false)
					? "Choose the account you signed up with." : "Choose an account to sign up with.");
		}
		for (final Account account : accounts) {
			Button button = new Button(this);
			button.setText(account.name);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					signIn(account.name);
				}
			});
			layout.addView(button);
		}
	}

	private void signIn(String accountName) {
		app.settings.setEmail(accountName);
		app.analytics.logSignIn("SignIn", "success");
		setResult(RESULT_OK);
		if (!app.userDataManager.checkRestoreAvailable(this)) {
			onRestoreFinished();
		}
	}

	@Override
	public void onRestoreFinished() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The forwarded flag, read and set on the UI thread, turns any later call into a
				// no-op, so the next screen starts at most once.
				if (!forwarded) {
					forwarded = true;
					String forwardClass = getIntent().getStringExtra("FORWARD");
					if (forwardClass != null) {
						// Copying the incoming intent keeps its other extras; FORWARD is removed
						// so the target does not forward again.
						Intent forwardIntent = new Intent(getIntent());
						forwardIntent.removeExtra("FORWARD");
						forwardIntent.setClassName(SigninActivity.this, forwardClass);
						startActivity(forwardIntent);
					}
					finish();
				}
			}
		});
	}
}
