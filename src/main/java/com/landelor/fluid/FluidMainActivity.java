package com.landelor.fluid;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.landelor.PurchaseActivity;
import com.landelor.R;

/**
 * The launcher. A learner who is not signed in and has not put sign-up off is sent to the intro
 * first; the others are offered the chat and the store.
 */
public class FluidMainActivity extends NoActionFluidActivity {
	@Override
	public void attachLayout(LinearLayout layout) {
		if (!app.accounts.isSignedIn() && !app.signupDeferred) {
			Intent intent = new Intent(this, PreSignInActivity.class);
			intent.putExtra("FORWARD", FluidMainActivity.class.getName());
			startActivity(intent);
			finish();
			return;
		}
		addButton(layout, R.id.chat, R.string.chat, PrimedChatActivity.class);
		addButton(layout, R.id.store, R.string.store, PurchaseActivity.class);
	}

	private void addButton(LinearLayout layout, int id, int text, final Class<?> target) {
		Button button = new Button(this);
		button.setId(id);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(FluidMainActivity.this, target));
			}
		});
		layout.addView(button);
	}
}
