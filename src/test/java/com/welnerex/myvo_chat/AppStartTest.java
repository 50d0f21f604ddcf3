/*
 * Checks that the manifest resolves the launcher intent to MyAccountActivity and that the screen
 * built from it has name, age, gender and record views.
 */
package com.welnerex.myvo_chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherIntentStartsTheRegistrationScreen() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
		assertEquals(MyAccountActivity.class.getName(), info.activityInfo.name);
		// The host stays open only while the activity is built; the view checks after it need no
		// connection.
		AppHost host = new AppHost("ann@example.com");
		Activity activity = Robolectric.buildActivity(MyAccountActivity.class, launcher).setup().get();
		host.close();
		assertNotNull(activity.findViewById(R.id.myName));
		assertNotNull(activity.findViewById(R.id.myAge));
		assertNotNull(activity.findViewById(R.id.myGenderSpinner));
		assertNotNull(activity.findViewById(R.id.speak_now));
	}
}
