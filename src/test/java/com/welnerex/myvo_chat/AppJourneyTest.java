/*
 * Drives the app through whole user journeys under Robolectric, with a ChatServer on a local port
 * and a PeerClient registered as a second user, Eve, who sends and reads raw JSON packets. Most
 * tests start with register(), which fills and saves the profile on the launcher screen and builds
 * the main screen from the intent that screen starts. The other helpers follow each started intent
 * the same way to reach the search list, the chats list and a chat. Between steps the tests idle
 * the main looper or use AppHost.waitFor for results that arrive over the network.
 */
package com.welnerex.myvo_chat;

import static com.welnerex.myvo_chat.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import billing.Billing;
import chatserver.ChatServer;

/** The app run as a user would, from the launcher, against the chat server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Microphone.class)
public class AppJourneyTest {
	/**
	 * Shared by the server and every PeerClient, so anOldAppVersionIsToldWhereToUpdate can start a
	 * second server at the same address.
	 */
	static final int PORT = 7777;
	ChatServer server;
	AppHost host;
	PeerClient peer;
	/**
	 * Eve's id from the server; tests compare it with int intent extras and cast it to int for
	 * DatabaseHelper lookups, so it must fit in an int.
	 */
	long eve;
	Application app;
	SharedPreferences prefs;
	DatabaseHelper db;
	/**
	 * Set by register(); theChatMenuPlaysTheUsersSample pauses it once the chat is open.
	 */
	ActivityController<MainActivity> mainScreen;

	@Before
	public void setUp() throws Exception {
		// anOldAppVersionIsToldWhereToUpdate restarts the server with 2 and another address and
		// expects the app to show that address, so both arguments reach the app.
		server = new ChatServer(1, "http://localhost/update");
		server.start(PORT);
		peer = new PeerClient(PORT);
		// Eve registers before the app does, so a search from Ann finds her as the only other
		// user, listed as "Eve, 25".
		eve = peer.register("eve@example.com", "Eve", 25);
		// The host is created before any activity is built; tearDown closes it first.
		host = new AppHost("ann@example.com");
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Opened on the same application context as the app, so tests read the rows the app wrote.
		db = new DatabaseHelper(app);
	}

	@After
	public void tearDown() throws Exception {
		host.close();
		peer.close();
		server.stop();
		// Billing's purchase is static and outlives the test, so a purchase set in one test would
		// otherwise reach the next.
		Billing.setPurchase(null);
	}

	MyAccountActivity launch(Intent intent) {
		// setup() takes the activity through create, start and resume, so its views and menu are
		// ready on return.
		return Robolectric.buildActivity(MyAccountActivity.class, intent).setup().get();
	}

	/**
	 * Sets the name, picks the age in its dialog, then holds the record button for two seconds of
	 * looper time; saving without that recording shows the empty_voice toast.
	 */
	void fillProfile(MyAccountActivity account, String name, int age) {
		((EditText) account.findViewById(R.id.myName)).setText(name);
		account.findViewById(R.id.myAge).performClick();
		// Clicking the age field opened the picker, so it is the newest dialog.
		Dialog picker = ShadowDialog.getLatestDialog();
		((NumberPicker) picker.findViewById(R.id.numberPicker1)).setValue(age);
		picker.findViewById(R.id.button1).performClick();
		View speak = account.findViewById(R.id.speak_now);
		speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// idleFor moves the main looper's clock on two seconds, so work posted with a delay runs
		// while the button is held down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Releasing the touch ends the press that ACTION_DOWN began at the same point.
		speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	MainActivity register() {
		MyAccountActivity account = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		fillProfile(account, "Ann", 30);
		// getNextStartedActivity below takes this intent off the shadow's queue, so it can be read
		// only once.
		shadowOf(account).clickMenuItem(R.id.action_save);
		mainScreen = Robolectric.buildActivity(MainActivity.class, shadowOf(account).getNextStartedActivity()).setup();
		// MyId reads 0 until the app has stored the id the server gave it.
		waitFor(() -> prefs.getLong("MyId", 0) != 0);
		return mainScreen.get();
	}

	View openSearchParams(MainActivity main) {
		main.findViewById(R.id.searchParamsButton).performClick();
		// Idling runs the fragment transaction, without which the "searchParams" tag is not yet
		// found.
		shadowOf(Looper.getMainLooper()).idle();
		return main.getFragmentManager().findFragmentByTag("searchParams").getView();
	}

	ListView search(MainActivity main) {
		openSearchParams(main).findViewById(R.id.searchButton).performClick();
		ListView list = (ListView) main.findViewById(R.id.searchList);
		// Exactly one row is expected, which holds only while Eve is the only other user on the
		// server.
		waitFor(() -> list.getAdapter().getCount() == 1);
		return list;
	}

	ChatActivity openChatWithEve(MainActivity main) {
		return chatWithEve(main).get();
	}

	/**
	 * Returns the controller rather than the activity so a test can recreate the chat.
	 */
	ActivityController<ChatActivity> chatWithEve(MainActivity main) {
		shadowOf(search(main)).performItemClick(0);
		return Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	static File picture(File folder, String name) throws IOException {
		File file = new File(folder, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A blank 60×40 bitmap compressed as JPEG at quality 90 gives a file that decodes as a
			// picture.
			Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	@Test
	public void registrationNeedsANameAndLeadsToTheMainScreen() throws Exception {
		MyAccountActivity account = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		shadowOf(account).clickMenuItem(R.id.action_save);
		// With no name, saving shows the empty_name toast and starts nothing.
		assertEquals(app.getString(R.string.empty_name), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(account).getNextStartedActivity());

		// a microphone that can't be had records no voice
		AppHost.Microphone.broken = true;
		fillProfile(account, "Ann", 30);
		shadowOf(account).clickMenuItem(R.id.action_save);
		assertEquals(app.getString(R.string.empty_voice), ShadowToast.getTextOfLatestToast());
		// broken is static, so it is set back before the next save and before later tests.
		AppHost.Microphone.broken = false;

		fillProfile(account, "Ann", 30);
		shadowOf(account).clickMenuItem(R.id.action_save);
		assertEquals(MainActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
		waitFor(() -> prefs.getLong("MyId", 0) != 0);
		// started again, the registration screen hands on to the main screen and closes
		MyAccountActivity again = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
		// Eve sends a request whose reply carries users_list; finding Ann there shows the
		// registration reached the server.
		peer.send("{\"packet_type\":1,\"command\":2,\"lang\":\"en\",\"gender\":1,\"ageFrom\":18,\"ageTo\":40,"
				+ "\"useGeolocation\":0,\"onlineOnly\":1,\"latitude\":0,\"longitude\":0}");
		assertTrue(peer.receive().get("users_list").toString().contains("\"user_name\":\"Ann\""));
	}

	@Test
	public void searchDialogKeepsItsValuesRefusesAReversedRangeAndFindsUsers() {
		MainActivity main = register();
		View params = openSearchParams(main);
		((Spinner) params.findViewById(R.id.searchGenderSpinner)).setSelection(2);
		params.findViewById(R.id.searchAgeFromValue).performClick();
		Dialog ages = ShadowDialog.getLatestDialog();
		((NumberPicker) ages.findViewById(R.id.numberPicker1)).setValue(50);
		((NumberPicker) ages.findViewById(R.id.numberPicker2)).setValue(40);
		ages.findViewById(R.id.buttonYes).performClick();
		assertEquals(app.getString(R.string.wrong_age), ShadowToast.getTextOfLatestToast());
		assertTrue(ages.isShowing());
		((NumberPicker) ages.findViewById(R.id.numberPicker1)).setValue(20);
		ages.findViewById(R.id.buttonYes).performClick();
		assertFalse(ages.isShowing());
		params.findViewById(R.id.searchButton).performClick();

		ListView list = (ListView) main.findViewById(R.id.searchList);
		waitFor(() -> list.getAdapter().getCount() == 1);
		// Titles join name and age: "Eve" and 25 give "Eve, 25".
		assertEquals("Eve, 25", ((SearchListViewItem) list.getAdapter().getItem(0)).title);
		assertEquals(app.getString(R.string.found), FragmentSearch.searchHint.getText().toString());

		// Reopening the dialog must show the values chosen earlier: gender position 2 and the
		// range 20 to 40.
		params = openSearchParams(main);
		assertEquals(2, ((Spinner) params.findViewById(R.id.searchGenderSpinner)).getSelectedItemPosition());
		assertEquals("20", ((TextView) params.findViewById(R.id.searchAgeFromValue)).getText().toString());
		assertEquals("40", ((TextView) params.findViewById(R.id.searchAgeToValue)).getText().toString());
	}

	@Test
	public void aFoundUsersSamplePlaysAndTheResultOpensAChat() throws Exception {
		MainActivity main = register();
		ListView list = search(main);
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// The listener records every MediaPlayer created from here on, so the test can check the
		// player the play button makes.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// getView builds a new row for position 0, and its play button is clicked directly.
		list.getAdapter().getView(0, null, list).findViewById(R.id.playButton).performClick();
		waitFor(() -> players.size() == 1 && shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.STARTED);
		// The sample is cached in cacheFolder under Eve's id with the .3gpp extension.
		assertEquals("peer voice", new String(Files.readAllBytes(new File(MyAccountActivity.cacheFolder, eve + ".3gpp").toPath())));

		shadowOf(list).performItemClick(0);
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// The int extra widens to long to compare with eve; 0 would mean the extra is missing.
		assertEquals(eve, chat.getIntExtra("user_id", 0));
		// Opening the chat has stored Eve's row in the database.
		assertEquals("Eve", db.getUser((int) eve).name);
	}

	@Test
	public void theChatMenuPlaysTheUsersSample() throws Exception {
		ChatActivity chat = openChatWithEve(register());
		// Pausing the main screen leaves the chat as the only resumed activity, as when it is in
		// front.
		mainScreen.pause();
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		shadowOf(chat).clickMenuItem(R.id.action_play);
		waitFor(() -> players.size() == 1 && shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.STARTED);
		assertTrue(new File(MyAccountActivity.cacheFolder, eve + ".3gpp").exists());
	}

	@Test
	public void textPicturesVideoAndVoiceAreSent() throws Exception {
		ActivityController<ChatActivity> controller = chatWithEve(register());
		ChatActivity chat = controller.get();
		ShadowActivity shadow = shadowOf(chat);

		((EditText) chat.findViewById(R.id.emojicon_edit_text)).setText("hi Eve");
		chat.findViewById(R.id.sendBTN).performClick();
		assertEquals("hi Eve", peer.receive().get("message"));
		// Sending alone is not enough: the test waits until the stored copy of the message is
		// marked delivered.
		waitFor(() -> db.getLastUserMessage((int) eve).delivered == 1);

		// The picked item resolves to this file through GalleryProvider, which is registered under
		// the MediaStore authority.
		GalleryProvider.path = picture(MyAccountActivity.imageFolder, "gallery.jpg").getPath();
		Robolectric.setupContentProvider(GalleryProvider.class, MediaStore.AUTHORITY);
		choose(chat, R.id.Button_gallery);
		ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The returned content URI is answered by GalleryProvider's query with the path set above.
		shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		assertEquals(1L, peer.receive().get("message_type"));

		// Without a ResolveInfo for ACTION_IMAGE_CAPTURE the package manager resolves no activity
		// for that intent.
		ResolveInfo cameraApp = new ResolveInfo();
		cameraApp.activityInfo = new ActivityInfo();
		cameraApp.activityInfo.packageName = "camera";
		cameraApp.activityInfo.name = "camera.Camera";
		cameraApp.activityInfo.applicationInfo = new ApplicationInfo();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
		choose(chat, R.id.Button_camera);
		ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
		// EXTRA_OUTPUT holds the file the app expects the camera to write.
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// a photo that can't be opened is not sent
		assertTrue(new File(output.getPath()).delete());
		// The adapter count is kept to show that the failed photo adds no row.
		int listed = chat.adapter.getCount();
		shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertEquals(listed, chat.adapter.getCount());
		// the chat is made anew while the camera is in front
		choose(chat, R.id.Button_camera);
		camera = shadow.getNextStartedActivityForResult();
		// recreate() destroys the chat and builds a new one, so the shadow is taken again and the
		// pending result goes to the new activity.
		chat = controller.recreate().get();
		shadow = shadowOf(chat);
		output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File photo = new File(output.getPath());
		// The photo is written only after recreation, so the new activity must still know the
		// output path.
		picture(photo.getParentFile(), photo.getName());
		shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertEquals(1L, peer.receive().get("message_type"));
		// The stored message points at the camera's output file.
		assertEquals(photo.getPath(), db.getLastUserMessage((int) eve).filePath);

		choose(chat, R.id.Button_video);
		ShadowActivity.IntentForResult video = shadow.getNextStartedActivityForResult();
		VideoCapture capture = Robolectric.buildActivity(VideoCapture.class, video.intent).setup().get();
		// The first click starts recording and the second stops it and sets the OK result.
		capture.findViewById(R.id.recordButton).performClick();
		capture.findViewById(R.id.recordButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		shadow.receiveResult(video.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
		JSONObject sentVideo = peer.receive();
		assertEquals(3L, sentVideo.get("message_type"));
		// The video message's text is Base64; decoding it with flags 0 must give "recorded sound".
		assertEquals("recorded sound", new String(android.util.Base64.decode((String) sentVideo.get("message"), 0)));

		SlideButton slide = (SlideButton) chat.findViewById(R.id.slideButton);
		// y is the thumb's vertical centre, used for both touches.
		float y = slide.getThumb().getBounds().centerY();
		// held beside the thumb, the slide button records nothing
		slide.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(chat.voice_record_dialog.isShowing());
		// x is the width minus the thumb's horizontal centre, a point on the far side from that
		// centre.
		float x = slide.getWidth() - slide.getThumb().getBounds().centerX();
		slide.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		slide.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		// Holding for two seconds and lifting sends a voice message.
		assertEquals(2L, peer.receive().get("message_type"));

		// the sent voice plays, and its button pauses it
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadowPlayer) -> players.add(player));
		// The last adapter row is the voice message just sent.
		View play = chat.adapter.getView(chat.adapter.getCount() - 1, null, chat.myList).findViewById(R.id.button_play);
		play.performClick();
		// Robolectric's player stays unprepared until the prepared listener is invoked by hand.
		shadowOf(players.get(0)).invokePreparedListener();
		assertTrue(players.get(0).isPlaying());
		play.performClick();
		assertFalse(players.get(0).isPlaying());
		// The second click pauses the same player instead of making a new one.
		assertEquals(1, players.size());
	}

	@Test
	public void theChatShowsWhenTheUserWasLastOnline() throws Exception {
		ChatActivity chat = openChatWithEve(register());
		TextView status = (TextView) chat.findViewById(R.id.title_small);
		// The title first shows online while Eve is connected.
		waitFor(() -> app.getString(R.string.online).equals(status.getText().toString()));
		Calendar visit = Calendar.getInstance();
		visit.add(Calendar.YEAR, -1);
		// A local status broadcast for Eve: offline, with a last visit one year back.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PacketDecoder.INTENT_SET_USER_STATUS)
				.putExtra("user_id", eve).putExtra("isOnline", 0).putExtra("lastVisitDate", visit.getTimeInMillis()));
		// LocalBroadcastManager delivers on the main looper, so it must be idled before the text
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The expected text joins was, the date as "dd MMMM yyyy", at, and the time as "kk:mm"
		// (24-hour clock, hours 1 to 24).
		assertEquals(app.getString(R.string.was) + " " + DateFormat.format("dd MMMM yyyy", visit) + " "
				+ app.getString(R.string.at) + " " + DateFormat.format("kk:mm", visit), status.getText().toString());
	}

	@Test
	public void anIncomingMessageShowsInTheChatsListWithItsUnreadCount() throws Exception {
		MainActivity main = register();
		Calendar sent = Calendar.getInstance();
		sent.add(Calendar.YEAR, -1);
		// The message is dated a year back so that its day header differs from today's.
		peer.send("{\"packet_type\":2,\"message_type\":0,\"from_id\":" + eve + ",\"to_id\":" + prefs.getLong("MyId", 0)
				+ ",\"message\":\"hello Ann\",\"message_id\":1,\"message_time\":" + sent.getTimeInMillis() + "}");
		ListView chats = chatsList(main);
		waitFor(() -> chats.getAdapter().getCount() == 1);
		View row = chats.getAdapter().getView(0, null, chats);
		assertEquals("Eve, 25", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("hello Ann", ((TextView) row.findViewById(R.id.tvDescription)).getText().toString());
		// One message not yet read gives an unread count of "1".
		assertEquals("1", ((TextView) row.findViewById(R.id.tvUnread)).getText().toString());
		// the chat opens on the message under the day it was sent
		shadowOf(chats).performItemClick(0);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		waitFor(() -> chat.adapter.getCount() == 3);
		// The first of the three items is the day header, the sent date in upper case.
		assertEquals(DateFormat.format("dd MMMM yyyy", sent).toString().toUpperCase(), ((ChatMessage) chat.adapter.getItem(0)).messageText);
	}

	@Test
	public void blockAndUnblockGoBothWays() throws Exception {
		ChatActivity chat = openChatWithEve(register());
		shadowOf(chat).clickMenuItem(R.id.action_block_dialog);
		// Blocking sends message_type 5, hides the input panel and stores blockedByMe.
		assertEquals(5L, peer.receive().get("message_type"));
		assertEquals(View.INVISIBLE, chat.findViewById(R.id.inputPannel).getVisibility());
		assertEquals(UsersItem.blockedByMe, db.getUser((int) eve).user_blocked);
		shadowOf(chat).clickMenuItem(R.id.action_unblock_dialog);
		// Unblocking sends message_type 6 and shows the input panel again.
		assertEquals(6L, peer.receive().get("message_type"));
		assertEquals(View.VISIBLE, chat.findViewById(R.id.inputPannel).getVisibility());

		// Eve now sends the same message_type 5 the app sent when blocking; the app must hide the
		// panel and store blockedByFriend.
		peer.send("{\"packet_type\":2,\"message_type\":5,\"from_id\":" + eve + ",\"to_id\":" + prefs.getLong("MyId", 0)
				+ ",\"message_id\":1,\"message_time\":" + System.currentTimeMillis() + "}");
		waitFor(() -> chat.findViewById(R.id.inputPannel).getVisibility() == View.INVISIBLE
				&& db.getUser((int) eve).user_blocked == UsersItem.blockedByFriend);
	}

	@Test
	public void aReceivedPictureBecomesTheAvatarAndMessagesAndChatsAreDeleted() throws Exception {
		MainActivity main = register();
		ChatActivity chat = openChatWithEve(main);
		peer.sendText(eve, prefs.getLong("MyId", 0), "first");
		byte[] jpeg = Files.readAllBytes(picture(MyAccountActivity.imageFolder, "sent.jpg").toPath());
		// NO_WRAP keeps line breaks out of the Base64 text, so it stays one JSON string.
		peer.send("{\"packet_type\":2,\"message_type\":1,\"from_id\":" + eve + ",\"to_id\":" + prefs.getLong("MyId", 0)
				+ ",\"message\":\"" + android.util.Base64.encodeToString(jpeg, android.util.Base64.NO_WRAP)
				+ "\",\"message_id\":1,\"message_time\":" + System.currentTimeMillis() + "}");
		ListView messages = (ListView) chat.findViewById(R.id.listMessages);
		// Both the text and the picture must be shown as rows before their context menus are used.
		waitFor(() -> messages.getChildCount() == 2);

		// Item 1 of the picture row's menu starts the crop screen for a result.
		contextMenuItem(messages, 1, 1);
		ShadowActivity.IntentForResult crop = shadowOf(chat).getNextStartedActivityForResult();
		Robolectric.buildActivity(eu.janmuller.android.simplecropimage.CropImage.class, crop.intent).setup();
		// A null result intent with RESULT_OK is enough for the app to set Eve's avatar.
		shadowOf(chat).receiveResult(crop.intent, Activity.RESULT_OK, null);
		String avatar = db.getUser((int) eve).user_avatar_path;
		assertTrue(new File(avatar).exists());
		assertNotNull(((android.widget.ImageView) chat.findViewById(R.id.avatar)).getDrawable());

		// The first row's id is kept to check that the row is removed from the database.
		long first = ((ChatMessage) messages.getItemAtPosition(0)).messageId;
		contextMenuItem(messages, 0, 0);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(db.getMessage(first));
		// After the deletion the picture is the first row; its file is checked after the chat is
		// deleted.
		String received = ((ChatMessage) messages.getItemAtPosition(0)).filePath;
		chat.finish();

		ListView chats = chatsList(main);
		// The long-click listener is called directly with row 0 and a null view.
		chats.getOnItemLongClickListener().onItemLongClick(chats, null, 0, 0);
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		((android.widget.CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(true);
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(db.getUser((int) eve));
		assertEquals(0, chats.getAdapter().getCount());
		assertFalse(new File(received).exists());
	}

	@Test
	public void editingTheProfileRegistersItAgain() throws Exception {
		MainActivity main = register();
		long ann = prefs.getLong("MyId", 0);
		shadowOf(main).clickMenuItem(R.id.action_edit_profile);
		// The edit screen is built from the intent the main screen started.
		MyAccountActivity account = launch(shadowOf(main).getNextStartedActivity());
		((EditText) account.findViewById(R.id.myName)).setText("Annie");
		shadowOf(account).clickMenuItem(R.id.action_save);
		// userName asks the server, so the new name must have been registered again.
		waitFor(() -> "Annie".equals(userName(ann)));
		// Registering again keeps the same id.
		assertEquals(ann, prefs.getLong("MyId", 0));
	}

	@Test
	public void aNewInstallDownloadsItsOldMessages() throws Exception {
		register();
		peer.sendText(eve, prefs.getLong("MyId", 0), "one");
		peer.sendText(eve, prefs.getLong("MyId", 0), "two");
		// Both messages must be stored unread before the install is wiped.
		waitFor(() -> db.getNumUnreadedMessages((int) eve) == 2);
		host.close();
		// Eve's rows and the preferences, MyId included, are removed; only login, name and age
		// remain, as on a reinstall.
		db.deleteUser((int) eve, false);
		prefs.edit().clear().putString("login", "ann@example.com").putString("MyName", "Ann").putInt("MyAge", 30).commit();

		host = new AppHost("ann@example.com");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The new host's service registers with the stored preferences, which starts the download
		// of old messages.
		host.service.get().registerUser(prefs);
		// the download dialog counts the two messages down, then closes
		waitFor(() -> ((android.widget.ProgressBar) ShadowDialog.getLatestDialog().findViewById(R.id.progressBar)).getMax() == 2
				&& !ShadowDialog.getLatestDialog().isShowing());
		// Progress ends at 2, the dialog's maximum.
		assertEquals(2, ((android.widget.ProgressBar) ShadowDialog.getLatestDialog().findViewById(R.id.progressBar)).getProgress());
		assertEquals(2, db.getNumUnreadedMessages((int) eve));
		// The static count of messages still to download is back at 0.
		assertEquals(0, Connection_service.oldMessagesNum);
		assertNull(main.getFragmentManager().findFragmentByTag("download"));
	}

	@Test
	public void anOldAppVersionIsToldWhereToUpdate() throws Exception {
		register();
		// The server is stopped and a new one started on the same port with version 2 and another
		// address.
		server.stop();
		server = new ChatServer(2, "http://localhost/new");
		server.start(PORT);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The alert's message must end with the new server's address.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("http://localhost/new"));
	}

	@Test
	public void onlyAPurchaseOfTheRaiseItemPutsTheProfileFirstInSearches() throws Exception {
		// Bea is a second user, so the order of the results shows which profile comes first;
		// closing the try block disconnects her.
		try (PeerClient bea = new PeerClient(PORT)) {
			bea.register("bea@example.com", "Bea", 28);
			MainActivity main = register();
			shadowOf(main).clickMenuItem(R.id.action_raise_profile);
			// With no purchase set, the toast reports an unfinished purchase and the order stays
			// Bea, Ann.
			assertEquals(app.getString(R.string.purchase_not_completed), ShadowToast.getTextOfLatestToast());
			assertEquals("[Bea, Ann]", namesFoundByEve());

			// A purchase of another product does not raise the profile.
			Billing.setPurchase(new Billing.Purchase(Billing.ITEM_TYPE_INAPP, "{\"productId\":\"sticker\"}", "signed"));
			shadowOf(main).clickMenuItem(R.id.action_raise_profile);
			// String.valueOf turns a missing toast into "null", so the check is false instead of
			// throwing.
			waitFor(() -> app.getString(R.string.profile_not_raised).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
			assertEquals("[Bea, Ann]", namesFoundByEve());

			Billing.setPurchase(new Billing.Purchase(Billing.ITEM_TYPE_INAPP, "{\"productId\":\"raise_profile\"}", "signed"));
			shadowOf(main).clickMenuItem(R.id.action_raise_profile);
			waitFor(() -> app.getString(R.string.profile_raised).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
			// Only the raise_profile purchase puts Ann before Bea.
			assertEquals("[Ann, Bea]", namesFoundByEve());
			assertNull(Billing.buy(MainActivity.RAISE_PROFILE_ITEM));
		}
	}

	/**
	 * The request matches every gender and includes users who are offline; the names keep the
	 * server's order, joined by List.toString as "[Bea, Ann]".
	 */
	String namesFoundByEve() throws IOException {
		peer.send("{\"packet_type\":1,\"command\":2,\"lang\":\"en\",\"gender\":0,\"ageFrom\":18,\"ageTo\":40,"
				+ "\"useGeolocation\":0,\"onlineOnly\":0,\"latitude\":0,\"longitude\":0}");
		List<String> names = new ArrayList<String>();
		for (Object user : (org.json.simple.JSONArray) peer.receive().get("users_list")) {
			names.add((String) ((JSONObject) user).get("user_name"));
		}
		return names.toString();
	}

	/**
	 * IOException is rethrown as AssertionError so the method can be used in waitFor lambdas,
	 * which cannot throw checked exceptions.
	 */
	String userName(long id) {
		try {
			peer.send("{\"packet_type\":1,\"command\":5,\"user_id\":" + id + "}");
			return (String) peer.receive().get("user_name");
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The chats list is the root view of the FragmentListUsers among the support fragments;
	 * without one the test fails.
	 */
	static ListView chatsList(MainActivity main) {
		for (android.support.v4.app.Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof FragmentListUsers) {
				return (ListView) fragment.getView();
			}
		}
		throw new AssertionError("no chats tab");
	}

	/** Long-presses the row and picks the context menu's item. */
	static void contextMenuItem(ListView list, int row, int item) {
		// Robolectric shows a context menu as an alert dialog, so its items are clicked by index
		// on the latest one.
		list.showContextMenuForChild(list.getChildAt(row));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// Idling runs the work the menu item posted before the test checks its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void choose(ChatActivity chat, int button) {
		// The add menu item shows the "Choice" fragment, which exists only after the looper is
		// idled.
		shadowOf(chat).clickMenuItem(R.id.action_add);
		shadowOf(Looper.getMainLooper()).idle();
		chat.getSupportFragmentManager().findFragmentByTag("Choice").getView().findViewById(button).performClick();
	}
}
