package com.welnerex.myvo_chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The app's link to its chat server. A background thread keeps a TCP connection open while the
 * service lives and reconnects after a drop; each packet travels as a 4-byte big-endian length
 * followed by the PacketEncoder bytes compressed with GZIP. Received packets go to PacketDecoder.
 */
public class Connection_service extends Service {

	public static long my_id;
	public static int activeChatID;
	public static long oldMessagesNum;
	public static boolean sendNotificationNow = true;

	static final int RECONNECT_DELAY = 1000;
	private static final String CHANNEL_ID = "messages";

	private final IBinder binder = new MyBinder();
	private SharedPreferences sharedPreferences;
	private DatabaseHelper mDatabaseHelper;
	private PacketDecoder packetDecoder;
	private NotificationManager notificationManager;
	/**
	 * Registration, search, voice and raise-profile packets under PacketEncoder's command number,
	 * until PacketDecoder clears them; they are sent again after a reconnect.
	 */
	private final Map<Integer, byte[]> commandsMap = new ConcurrentHashMap<Integer, byte[]>();
	/** All writes to the server and the encoding of messages run here, off the main thread. */
	private final ExecutorService sender = Executors.newSingleThreadExecutor();
	private volatile boolean connecting = true;
	private Socket socket;
	private OutputStream out;

	public class MyBinder extends Binder {
		Connection_service getService() {
			return Connection_service.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mDatabaseHelper = new DatabaseHelper(this);
		packetDecoder = new PacketDecoder(this);
		my_id = sharedPreferences.getLong("MyId", 0);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
				getString(R.string.messages_channel), NotificationManager.IMPORTANCE_DEFAULT));
		new Thread(new Runnable() {
			@Override
			public void run() {
				connectLoop();
			}
		}, "connection").start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		connecting = false;
		closeSocket();
		sender.shutdown();
		super.onDestroy();
	}

	private void connectLoop() {
		String host = getString(R.string.server_host);
		int port = getResources().getInteger(R.integer.server_port);
		while (connecting) {
			try {
				Socket s = new Socket(host, port);
				synchronized (this) {
					// a service destroyed while this connected must not stay online
					if (!connecting) {
						s.close();
						return;
					}
					socket = s;
					out = s.getOutputStream();
				}
				onConnected();
				DataInputStream in = new DataInputStream(s.getInputStream());
				while (true) {
					byte[] packet = new byte[in.readInt()];
					in.readFully(packet);
					packetDecoder.decode(unzip(packet), sharedPreferences, mDatabaseHelper);
				}
			} catch (Exception e) {
				Log.d("DEBUG", "connection lost: " + e);
			}
			closeSocket();
			try {
				Thread.sleep(RECONNECT_DELAY);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Runs on the connection thread once connected: log in, then send again what is pending.
	 */
	private void onConnected() {
		long myId = sharedPreferences.getLong("MyId", 0);
		if (myId != 0) {
			send(PacketEncoder.loginToServer(myId, sharedPreferences.getLong("lastIncMessageID", 0), appVersion()));
		}
		for (byte[] command : commandsMap.values()) {
			send(command);
		}
		for (long messageId : mDatabaseHelper.getOldMessages()) {
			sendMessage(messageId);
		}
		for (int userId : mDatabaseHelper.getNewUsers()) {
			getUserInfoFromServer(userId);
		}
	}

	private synchronized void closeSocket() {
		out = null;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
		}
	}

	/** Writes one packet if connected; what is lost here is sent again after the reconnect. */
	private void write(byte[] packet) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			GZIPOutputStream zip = new GZIPOutputStream(bytes);
			zip.write(packet);
			zip.close();
			synchronized (this) {
				if (out != null) {
					DataOutputStream data = new DataOutputStream(out);
					data.writeInt(bytes.size());
					bytes.writeTo(data);
					data.flush();
				}
			}
		} catch (IOException e) {
			closeSocket();
		}
	}

	static String unzip(byte[] packet) throws IOException {
		InputStream zip = new GZIPInputStream(new ByteArrayInputStream(packet));
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		ChatActivity.copyStream(zip, text);
		return new String(text.toByteArray(), StandardCharsets.UTF_8);
	}

	private void send(final byte[] packet) {
		sender.execute(new Runnable() {
			@Override
			public void run() {
				write(packet);
			}
		});
	}

	private void sendCommand(int command, byte[] packet) {
		commandsMap.put(command, packet);
		send(packet);
	}

	public void removeFromCommandsMap(int command) {
		commandsMap.remove(command);
	}

	private int appVersion() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public void registerUser(SharedPreferences preferences) {
		sendCommand(PacketEncoder.COMMAND_REGISTRATION, PacketEncoder.registration(preferences.getLong("MyId", 0),
				preferences.getString("login", ""), preferences.getInt("myGender", 0),
				preferences.getString("MyName", ""), preferences.getInt("MyAge", 0),
				Double.doubleToRawLongBits(MainActivity.latitude), Double.doubleToRawLongBits(MainActivity.longitude),
				appVersion(), preferences.getString("MyLang", "")));
	}

	public void search(String lang, int gender, int ageFrom, int ageTo, int useGeolocation, long latitude,
			long longitude, int onlineOnly) {
		sendCommand(PacketEncoder.COMMAND_GET_SEARCH_LIST, PacketEncoder.get_search_List(lang, gender, ageFrom,
				ageTo, useGeolocation, latitude, longitude, onlineOnly));
	}

	public void getVoiceFromServer(int user_id) {
		sendCommand(PacketEncoder.COMMAND_GET_VOICE_FROM_SERVER, PacketEncoder.get_voice_from_server(user_id));
	}

	public void getUserInfoFromServer(int user_id) {
		send(PacketEncoder.get_user_info_from_server(user_id));
	}

	public void getStatusFromServer(int user_id) {
		send(PacketEncoder.getStatusFromServer(user_id));
	}

	public void setGeolocation(long latitude, long longitude) {
		send(PacketEncoder.setGeolocation(latitude, longitude));
	}

	/** The message is read from the database and encoded on the sender thread. */
	public void sendMessage(final long localId) {
		sender.execute(new Runnable() {
			@Override
			public void run() {
				byte[] packet = PacketEncoder.sendMessage(localId, mDatabaseHelper);
				if (packet != null) {
					write(packet);
				}
			}
		});
	}

	public void raiseProfile(String purchasingItemType, String purchaseData, String dataSignature) {
		sendCommand(PacketEncoder.COMMAND_RAISE_PROFILE, PacketEncoder.raiseProfile(purchasingItemType, purchaseData,
				dataSignature));
	}

	public void ping() {
		send(PacketEncoder.ping());
	}

	public void setMyID(long user_id) {
		my_id = user_id;
		sharedPreferences.edit().putLong("MyId", user_id).apply();
	}

	public void setOldMessagesFound(long numOldMessages, long lastMessageID) {
		oldMessagesNum = numOldMessages;
		send(PacketEncoder.getAllMessagesFromServer(my_id, sharedPreferences.getLong("lastIncMessageID", 0)));
	}

	public void deleteMessageFromOldMessagesNum() {
		oldMessagesNum--;
	}

	/** The server refuses this version: stop connecting until the app is updated. */
	public void oldAppVersion() {
		connecting = false;
		closeSocket();
	}

	public void setNotificateNow(boolean notificateNow) {
		sendNotificationNow = notificateNow;
	}

	/** The chat with user_id is open: its notification goes. */
	public void setActiveChat(int user_id) {
		activeChatID = user_id;
		notificationManager.cancel(user_id);
	}

	/**
	 * Posts a notification for an incoming message, one per sender, that opens the chat. A sender
	 * still unknown gets its info asked for first; getNotifications follows once it is stored.
	 */
	public void addNotification(int userId, long messageId) {
		UsersItem user = mDatabaseHelper.getUser(userId);
		if (user == null) {
			getUserInfoFromServer(userId);
			return;
		}
		Intent intent = FragmentListUsers.chatIntent(this, user).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, userId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.tab_chat)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(mDatabaseHelper.getNotification(messageId))
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.build();
		notificationManager.notify(userId, notification);
	}

	public void getNotifications(int userId) {
		mDatabaseHelper.getAllNotifications(userId, this);
	}
}
