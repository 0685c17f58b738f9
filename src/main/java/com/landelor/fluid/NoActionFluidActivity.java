package com.landelor.fluid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.landelor.AnalyticsTracker;
import com.landelor.BaseActivity;
import com.landelor.LearnApplication;

/**
 * A screen of the fluid layout without actions of its own: a drawer around one content area,
 * which the screen fills in setupContent or attachLayout.
 */
public class NoActionFluidActivity extends BaseActivity implements View.OnClickListener {
	protected static final String TAG = "FluidActivity";

	protected LearnApplication app;
	protected DrawerLayout drawerLayout;
	/** The sign-in action of the menu. */
	protected MenuItem menuItem;

	@Override
	protected void initActivity(Bundle savedInstanceState) {
		super.initActivity(savedInstanceState);
		app = application;
		drawerLayout = new DrawerLayout(this);
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		drawerLayout.addView(content);
		setContentView(drawerLayout);
		setupContent(content);
	}

	public void setupContent(LinearLayout contentContainer) {
		attachLayout(contentContainer);
	}

	/** Fills the content area. */
	public void attachLayout(LinearLayout layout) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menuItem = menu.add(com.landelor.R.string.action_sign_in);
		menuItem.setVisible(!app.accounts.isSignedIn());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item == menuItem) {
			promptSignIn();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		app.analytics.logClick(AnalyticsTracker.ClickSource.OTHERS, toString() + ":" + view.getId());
	}

	@Override
	public void onBackPressed() {
		if (!handleFinishRequest()) {
			super.onBackPressed();
		}
	}

	/** Closes the screen; true when handled. */
	protected boolean handleFinishRequest() {
		finish();
		return true;
	}

	public void showMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/** Opens sign-in; its result comes back with request code 18. */
	public void promptSignIn() {
		startActivityForResult(new Intent(this, SigninActivity.class), 18);
	}

	public void logException(String message, Exception e) {
		Log.e(TAG, message, e);
		app.analytics.logException(e, message);
	}
}
