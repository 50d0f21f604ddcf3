/*
 * Robolectric tests that run the app's service, reached through AppHost, against ChatServer on
 * this machine, with PeerClient as the second user. setUp prepares the preferences, the database,
 * a host and the app's folders, and writes a recording to the voice path. It also collects every
 * search-list broadcast into broadcasts. Most tests start a server, register the peer and then the
 * app, and check what each side sees. tearDown closes the current host and stops the server if one
 * was started.
 */
package com.welnerex.myvo_chat;

import static com.welnerex.myvo_chat.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import chatserver.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	/**
	 * The framing test binds its own socket to this port and waits for the app, so the app must
	 * connect to this same port.
	 */
	static final int PORT = 7777;
	ChatServer server;
	AppHost host;
	DatabaseHelper db;
	SharedPreferences prefs;
	/**
	 * Only search-list broadcasts land here, through the receiver registered in setUp; JUnit makes
	 * a new instance for each test, so the list starts empty.
	 */
	final List<Intent> broadcasts = new ArrayList<Intent>();

	@Before
	public void setUp() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(app);
		db = new DatabaseHelper(app);
		// the launcher screen sets the app's folders, as at every start
		host = new AppHost("ann@example.com");
		Robolectric.buildActivity(MyAccountActivity.class).setup();
		// The first test reads these bytes back from the server as Ann's voice.
		Files.write(new File(MyAccountActivity.myVoiceString).toPath(), AppHost.RECORDING);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, new IntentFilter(PacketDecoder.INTENT_GET_SEARCH_LIST));
	}

	@After
	public void tearDown() throws Exception {
		host.close();
		// Null in the framing test, which never starts a server.
		if (server != null) {
			server.stop();
		}
	}

	void startServer() throws Exception {
		// Minimum app version 1; a login below it would get the update command instead of the
		// messages.
		server = new ChatServer(1, "http://localhost/update");
		server.start(PORT);
	}

	long registerApp() {
		// Registration gender 0 makes Ann the opposite gender to the peer, who registers with 1.
		prefs.edit().putString("login", "ann@example.com").putString("MyName", "Ann").putInt("MyAge", 30)
				.putInt("myGender", 0).putString("MyLang", "en").apply();
		host.service.get().registerUser(prefs);
		// A MyId of 0 means the server's reply has not been handled yet.
		waitFor(() -> prefs.getLong("MyId", 0) != 0);
		return prefs.getLong("MyId", 0);
	}

	@Test
	public void registeredUsersFindEachOtherAndHearTheirVoices() throws Exception {
		startServer();
		try (PeerClient peer = new PeerClient(PORT)) {
			long eve = peer.register("eve@example.com", "Eve", 25);
			long ann = registerApp();
			assertEquals(ann, Connection_service.my_id);

			// Search gender 2 matches users whose registration gender is 2 - 1 = 1, so only Eve is
			// found; Ann is left out in any case, as the asking user.
			host.service.get().search("en", 2, 18, 40, 0, 0, 0, 0);
			waitFor(() -> broadcasts.size() == 1);
			String found = broadcasts.get(0).getStringExtra("message");
			assertTrue(found, found.contains("\"user_id\":" + eve) && found.contains("Eve") && !found.contains("Ann"));

			// The int cast keeps the id intact, because the server starts ids at the start time
			// modulo 1,000,000,000, far below Integer.MAX_VALUE of 2,147,483,647.
			host.service.get().getVoiceFromServer((int) eve);
			File voice = new File(MyAccountActivity.cacheFolder, eve + ".3gpp");
			waitFor(voice::exists);
			assertEquals("peer voice", new String(Files.readAllBytes(voice.toPath())));

			// Command 3 asks the server for a user's stored voice, here the one the app uploaded
			// when it registered.
			peer.send("{\"packet_type\":1,\"command\":3,\"user_id\":" + ann + "}");
			assertEquals("recorded sound", new String(android.util.Base64.decode(
					(String) peer.receive().get("voiceFile"), 0)));
		}
	}

	@Test
	public void textVoiceAndPictureMessagesAreDeliveredToThePeer() throws Exception {
		startServer();
		try (PeerClient peer = new PeerClient(PORT)) {
			long eve = peer.register("eve@example.com", "Eve", 25);
			long ann = registerApp();
			File picture = new File(MyAccountActivity.imageFolder, "picture.jpg");
			try (FileOutputStream out = new FileOutputStream(picture)) {
				// The picture message needs a real JPEG file at this path.
				Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			ChatMessage[] sent = {new ChatMessage("hello", true, (int) eve, 0, 0, null, null, ChatMessage.getCurrentTime(), 0),
					new ChatMessage(2, MyAccountActivity.myVoiceString, true, (int) eve),
					new ChatMessage(1, picture.getPath(), true, (int) eve)};
			for (ChatMessage message : sent) {
				// The message is saved first, because sendMessage takes the database row id.
				long id = db.addMessage(message);
				host.service.get().sendMessage(id);
				JSONObject received = peer.receive();
				// The server replaces from_id with the sender's id, so this proves the packet came
				// from the app's registered connection.
				assertEquals(ann, (long) received.get("from_id"));
				assertEquals((long) message.type, (long) received.get("message_type"));
				assertTrue(((String) received.get("message")).length() > 0);
				// Waiting for the delivered flag before the next message keeps the peer's receive
				// matched to this message.
				waitFor(() -> db.getMessage(id).delivered == 1);
			}
		}
	}

	@Test
	public void incomingMessageIsStoredAndNotifiedUnlessItsChatIsOpen() throws Exception {
		startServer();
		try (PeerClient peer = new PeerClient(PORT)) {
			long eve = peer.register("eve@example.com", "Eve", 25);
			long ann = registerApp();
			NotificationManager notifications = (NotificationManager) host.service.get()
					.getSystemService(Context.NOTIFICATION_SERVICE);

			peer.sendText(eve, ann, "hello Ann");
			waitFor(() -> shadowOf(notifications).size() == 1);
			// The text packet carried only Eve's id, yet her name is now in the app's database.
			assertEquals("Eve", db.getUser((int) eve).name);
			assertEquals("Eve: hello Ann", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());

			host.service.get().setActiveChat((int) eve);
			// Opening the chat removes the existing notification at once, with no wait.
			assertEquals(0, shadowOf(notifications).size());
			peer.sendText(eve, ann, "are you there");
			waitFor(() -> db.getNumUnreadedMessages((int) eve) == 2);
			// Runs anything posted to the main thread, so a notification posted late would still
			// show up before the check.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(0, shadowOf(notifications).size());
		}
	}

	@Test
	public void messageSentWhileOfflineArrivesAtTheNextStart() throws Exception {
		startServer();
		try (PeerClient peer = new PeerClient(PORT)) {
			long eve = peer.register("eve@example.com", "Eve", 25);
			long ann = registerApp();
			host.close();
			// Command 7 asks for Ann's status. The server marks her offline only when her
			// connection thread sees the socket close, so the peer polls until isOnline is 0.
			peer.send("{\"packet_type\":1,\"command\":7,\"user_id\":" + ann + "}");
			while ((long) peer.receive().get("isOnline") == 1) {
				peer.send("{\"packet_type\":1,\"command\":7,\"user_id\":" + ann + "}");
			}
			peer.sendText(eve, ann, "while you were away");
			// The server acknowledges the sender with command 4. Ann is offline, so the message is
			// only stored.
			assertEquals(4L, (long) peer.receive().get("command"));

			// The new host logs in again, and the server sends the messages addressed to Ann that
			// are newer than the app's last message id.
			host = new AppHost("ann@example.com");
			waitFor(() -> db.getNumUnreadedMessages((int) eve) == 1);
			assertEquals("while you were away", db.getLastUserMessage((int) eve).messageText);
		}
	}

	@Test
	public void packetsAreFramedAndZippedBothWays() throws Exception {
		host.close();
		// With a stored id of 42, the new host logs in with command 4 instead of registering.
		prefs.edit().putLong("MyId", 42).apply();
		try (ServerSocket fake = new ServerSocket(PORT)) {
			host = new AppHost("ann@example.com");
			Socket socket = fake.accept();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] frame = new byte[in.readInt()];
			in.readFully(frame);
			JSONObject login = (JSONObject) JSONValue.parse(Connection_service.unzip(frame));
			assertEquals(4L, login.get("command"));
			assertEquals(42L, login.get("user_id"));

			java.io.ByteArrayOutputStream zipped = new java.io.ByteArrayOutputStream();
			try (GZIPOutputStream zip = new GZIPOutputStream(zipped)) {
				// A ping; the test expects the app to answer with the same text in the same
				// framing.
				zip.write("{\"packet_type\":3}".getBytes());
			}
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeInt(zipped.size());
			zipped.writeTo(out);
			frame = new byte[in.readInt()];
			in.readFully(frame);
			assertEquals("{\"packet_type\":3}", Connection_service.unzip(frame));
			socket.close();
		}
	}

	@Test
	public void afterAReconnectPendingCommandsAreSentAgain() throws Exception {
		startServer();
		long ann = registerApp();
		server.stop();
		// The search is made while no server is running, and the test expects its result after the
		// reconnect.
		host.service.get().search("en", 0, 18, 40, 0, 0, 0, 0);

		// the new server knows nobody: the app logs in, is told to register again, and searches
		startServer();
		try (PeerClient peer = new PeerClient(PORT)) {
			long eve = peer.register("eve@example.com", "Eve", 25);
			waitFor(() -> broadcasts.size() == 1);
			assertTrue(broadcasts.get(0).getStringExtra("message"), broadcasts.get(0).getStringExtra("message").contains("\"user_id\":" + eve));
			// Eve registers first on the new server and gets the next id. The app's new
			// registration then takes the one after it: with a start value N, Eve gets N+1 and Ann
			// N+2, which is eve + 1.
			waitFor(() -> prefs.getLong("MyId", 0) == eve + 1);
			// ann came from the first server, whose ids start from its own start time.
			assertTrue(eve != ann);
		}
	}
}
