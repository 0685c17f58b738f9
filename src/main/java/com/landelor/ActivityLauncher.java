/*
 * Starts an activity of the given class from the calling activity, copying any given extras onto
 * the intent.
 */
package com.landelor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ActivityLauncher {
	public static void launch(Activity activity, Class<? extends Activity> target, Bundle extras) {
		Intent intent = new Intent(activity, target);
		if (extras != null) {
			intent.putExtras(extras);
		}
		activity.startActivity(intent);
	}
}
