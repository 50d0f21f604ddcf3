/*
 * Prints the registration screen, then saves a profile and prints the main screen, then runs a
 * search and prints the screen and each name found. fillProfile and openSearchParams are borrowed
 * from AppJourneyTest; neither uses the fields its setUp fills, so new instances serve. No server
 * is started here, so registration and search depend on one already running on the machine.
 */
package com.welnerex.myvo_chat;

import static com.welnerex.myvo_chat.AppHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the app in its host, Robolectric, against the chat server on this machine (start it
 * first, as the README says): the manifest's launcher activity, then registration and a search,
 * printing what each screen holds. Not a test: run it by name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Microphone.class)
public class LaunchApp {

	@Test
	public void run() {
		// The name comes from the system property "name", "Ann" by default, and the login is its
		// lower-case form at example.com.
		String name = System.getProperty("name", "Ann");
		AppHost host = new AppHost(name.toLowerCase() + "@example.com");
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class, launcher).setup().get();
		print(account);

		new AppJourneyTest().fillProfile(account, name, 30);
		shadowOf(account).clickMenuItem(R.id.action_save);
		// MyId stays 0 until the server has answered the registration.
		waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).getLong("MyId", 0) != 0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(account).getNextStartedActivity()).setup().get();
		print(main);

		AppJourneyTest journey = new AppJourneyTest();
		journey.openSearchParams(main).findViewById(R.id.searchButton).performClick();
		ListView list = (ListView) main.findViewById(R.id.searchList);
		// Waits until the hint no longer reads searching, so an empty result still ends the wait.
		waitFor(() -> !FragmentSearch.searchHint.getText().toString().equals(app.getString(R.string.searching)));
		print(main);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			System.out.println("  found: " + ((SearchListViewItem) list.getAdapter().getItem(i)).title);
		}
		host.close();
	}

	static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
		print(activity.getWindow().getDecorView(), "");
	}

	static void print(View view, String indent) {
		// A view that is not visible is skipped along with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// EditText hints are added in brackets so empty fields still show what they are for.
			String hint = text instanceof EditText && text.getHint() != null ? " (" + text.getHint() + ")" : "";
			System.out.println(indent + view.getClass().getSimpleName() + ": " + text.getText() + hint);
		} else if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
			System.out.println(indent + view.getClass().getSimpleName() + " " + view.getResources().getResourceEntryName(view.getId()));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
