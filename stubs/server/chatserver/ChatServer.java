package chatserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Stand-in for the app's chat server, which can't be had: a small working replacement that keeps
 * its users and messages in memory while it runs. It listens on this machine's loopback address
 * and speaks the app's protocol: each packet is a 4-byte big-endian length, then the JSON text
 * compressed with GZIP. It answers PacketEncoder's commands with the command numbers and fields
 * that PacketDecoder reads.
 *
 * Start: java -cp <classes and json-simple> chatserver.ChatServer [port] [minAppVersion] [updateAddress]
 */
public class ChatServer {

	static final int PING_SECONDS = 30;
	/** The store's item that raises a profile. */
	static final String RAISE_ITEM = "raise_profile";

	static final class User {
		long id;
		String login;
		long gender;
		String name;
		long age;
		String voice = "";
		double latitude, longitude;
		long lastVisit;
		boolean raised;
		Client client;
	}

	private final int minAppVersion;
	private final String updateAddress;
	private final Map<Long, User> users = new LinkedHashMap<Long, User>();
	private final Map<String, User> logins = new HashMap<String, User>();
	private final List<JSONObject> messages = new ArrayList<JSONObject>();
	private final List<Client> clients = Collections.synchronizedList(new ArrayList<Client>());
	private long lastUserId, lastMessageId;
	private ServerSocket serverSocket;
	private ScheduledExecutorService pinger;
	private Thread acceptor;

	public ChatServer(int minAppVersion, String updateAddress) {
		this.minAppVersion = minAppVersion;
		this.updateAddress = updateAddress;
		// ids go on from the start time, so that an app that logs in after a restart is not
		// taken for another user
		this.lastUserId = System.currentTimeMillis() % 1000000000;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7777;
		new ChatServer(args.length > 1 ? Integer.parseInt(args[1]) : 1,
				args.length > 2 ? args[2] : "http://localhost/update").start(port);
		System.out.println("chat server listening on localhost:" + port);
	}

	public void start(int port) throws IOException {
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						Client client = new Client(serverSocket.accept());
						clients.add(client);
						new Thread(client, "client").start();
					}
				} catch (IOException e) {
					// the server socket was closed
				}
			}
		}, "accept");
		acceptor.start();
		pinger = Executors.newSingleThreadScheduledExecutor();
		pinger.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				JSONObject ping = packet(3, -1);
				for (Client client : clients.toArray(new Client[0])) {
					client.send(ping);
				}
			}
		}, PING_SECONDS, PING_SECONDS, TimeUnit.SECONDS);
	}

	public void stop() throws IOException, InterruptedException {
		pinger.shutdownNow();
		serverSocket.close();
		// the port is free only once the accepting thread has let go of it
		acceptor.join();
		for (Client client : clients.toArray(new Client[0])) {
			client.close();
		}
	}

	final class Client implements Runnable {
		private final Socket socket;
		private final DataOutputStream out;
		User user;

		Client(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new DataOutputStream(socket.getOutputStream());
		}

		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					byte[] packet = new byte[in.readInt()];
					in.readFully(packet);
					handle(this, (JSONObject) JSONValue.parse(unzip(packet)));
				}
			} catch (IOException e) {
				// the client went away
			} finally {
				close();
				synchronized (ChatServer.this) {
					if (user != null && user.client == this) {
						user.client = null;
						user.lastVisit = System.currentTimeMillis();
					}
				}
			}
		}

		synchronized void send(JSONObject packet) {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				GZIPOutputStream zip = new GZIPOutputStream(bytes);
				zip.write(packet.toJSONString().getBytes(StandardCharsets.UTF_8));
				zip.close();
				out.writeInt(bytes.size());
				bytes.writeTo(out);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			clients.remove(this);
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	static String unzip(byte[] packet) throws IOException {
		InputStream zip = new GZIPInputStream(new ByteArrayInputStream(packet));
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		zip.transferTo(text);
		return text.toString(StandardCharsets.UTF_8);
	}

	@SuppressWarnings("unchecked")
	static JSONObject packet(int packetType, int command) {
		JSONObject packet = new JSONObject();
		packet.put("packet_type", packetType);
		if (command >= 0) {
			packet.put("command", command);
		}
		return packet;
	}

	static long num(JSONObject packet, String key) {
		return ((Number) packet.get(key)).longValue();
	}

	private void attach(Client client, User user) {
		client.user = user;
		user.client = client;
	}

	private boolean involves(JSONObject message, long userId) {
		return num(message, "from_id") == userId || num(message, "to_id") == userId;
	}

	@SuppressWarnings("unchecked")
	synchronized void handle(Client client, JSONObject p) {
		long packetType = num(p, "packet_type");
		if (packetType == 2) {
			message(client, p);
			return;
		}
		// packet type 3 is the client's answer to a ping: nothing to do
		if (packetType != 1) {
			return;
		}
		int command = (int) num(p, "command");
		JSONObject reply;
		User user;
		switch (command) {
		case 1: // registration
			register(client, p);
			break;
		case 2: // search
			search(client, p);
			break;
		case 3: // voice
			user = users.get(num(p, "user_id"));
			reply = packet(1, 3);
			reply.put("user_id", num(p, "user_id"));
			reply.put("voiceFile", user == null ? "" : user.voice);
			client.send(reply);
			break;
		case 4: // login
			login(client, p);
			break;
		case 5: // user info
			user = users.get(num(p, "user_id"));
			if (user != null) {
				reply = packet(1, 5);
				reply.put("user_id", user.id);
				reply.put("user_gender", user.gender);
				reply.put("user_name", user.name);
				reply.put("user_age", user.age);
				client.send(reply);
			}
			break;
		case 6: // geolocation
			if (client.user != null) {
				client.user.latitude = Double.longBitsToDouble(num(p, "latitude"));
				client.user.longitude = Double.longBitsToDouble(num(p, "longitude"));
			}
			break;
		case 7: // user status
			user = users.get(num(p, "user_id"));
			if (user != null) {
				reply = packet(1, 6);
				reply.put("user_id", user.id);
				reply.put("isOnline", user.client != null ? 1 : 0);
				reply.put("lastVisitDate", user.lastVisit);
				client.send(reply);
			}
			break;
		case 8: // all messages above an id
			long userId = num(p, "user_id");
			for (JSONObject message : messages) {
				if (num(message, "message_id") > num(p, "lastIncMessageID") && involves(message, userId)) {
					client.send(message);
				}
			}
			break;
		case 9: // raise profile
			raise(client, p);
			break;
		default:
			break;
		}
	}

	/**
	 * Only a purchase of the raise item raises the profile: status 1 with the purchase fields
	 * echoed. Anything else gets status 0.
	 */
	@SuppressWarnings("unchecked")
	private void raise(Client client, JSONObject p) {
		Object purchase = p.get("purchaseData") == null ? null : JSONValue.parse((String) p.get("purchaseData"));
		boolean raised = client.user != null && "inapp".equals(p.get("purchasingItemType"))
				&& purchase instanceof JSONObject && RAISE_ITEM.equals(((JSONObject) purchase).get("productId"));
		JSONObject reply = packet(1, 9);
		reply.put("raise_status", raised ? 1 : 0);
		if (raised) {
			client.user.raised = true;
			reply.put("purchasingItemType", p.get("purchasingItemType"));
			reply.put("purchaseData", p.get("purchaseData"));
			reply.put("dataSignature", p.get("dataSignature"));
		}
		client.send(reply);
	}

	/**
	 * A new login gets a new id. A known login keeps its id; when it comes without that id (a new
	 * install), SETID carries how many messages the server holds for it and the last one's id.
	 */
	@SuppressWarnings("unchecked")
	private void register(Client client, JSONObject p) {
		String login = (String) p.get("login");
		User user = logins.get(login);
		long numOldMessages = 0, lastMessageID = 0;
		if (user == null) {
			user = new User();
			user.id = ++lastUserId;
			user.login = login;
			users.put(user.id, user);
			logins.put(login, user);
		} else if (p.get("myID") == null || num(p, "myID") != user.id) {
			for (JSONObject message : messages) {
				if (involves(message, user.id)) {
					numOldMessages++;
					lastMessageID = num(message, "message_id");
				}
			}
		}
		user.gender = num(p, "gender");
		user.name = (String) p.get("name");
		user.age = num(p, "age");
		user.voice = (String) p.get("voice");
		user.latitude = Double.longBitsToDouble(num(p, "latitude"));
		user.longitude = Double.longBitsToDouble(num(p, "longitude"));
		attach(client, user);
		JSONObject reply = packet(1, 1);
		reply.put("user_id", user.id);
		reply.put("numOldMessages", numOldMessages);
		reply.put("lastMessageID", lastMessageID);
		client.send(reply);
	}

	@SuppressWarnings("unchecked")
	private void login(Client client, JSONObject p) {
		User user = users.get(num(p, "user_id"));
		if (num(p, "appVersion") < minAppVersion) {
			JSONObject reply = packet(1, 8);
			reply.put("updateAdress", updateAddress);
			client.send(reply);
		} else if (user == null) {
			JSONObject reply = packet(1, 7);
			reply.put("clearLastMessageID", 1);
			client.send(reply);
		} else {
			attach(client, user);
			for (JSONObject message : messages) {
				if (num(message, "message_id") > num(p, "lastMessageID") && num(message, "to_id") == user.id) {
					client.send(message);
				}
			}
		}
	}

	/**
	 * Search codes: gender 0 any, 1 male, 2 female; registration codes: 0 male, 1 female. Raised
	 * users come first, then, with geolocation, the nearest.
	 */
	@SuppressWarnings("unchecked")
	private void search(Client client, JSONObject p) {
		long gender = num(p, "gender");
		final double latitude = Double.longBitsToDouble(num(p, "latitude"));
		final double longitude = Double.longBitsToDouble(num(p, "longitude"));
		List<User> found = new ArrayList<User>();
		for (User user : users.values()) {
			if (user != client.user && (gender == 0 || user.gender == gender - 1)
					&& user.age >= num(p, "ageFrom") && user.age <= num(p, "ageTo")
					&& (num(p, "onlineOnly") == 0 || user.client != null)) {
				found.add(user);
			}
		}
		if (num(p, "useGeolocation") == 1) {
			Collections.sort(found, new Comparator<User>() {
				@Override
				public int compare(User a, User b) {
					return Double.compare(distance(a, latitude, longitude), distance(b, latitude, longitude));
				}
			});
		}
		// raised users first; the sort keeps the order within each group
		Collections.sort(found, new Comparator<User>() {
			@Override
			public int compare(User a, User b) {
				return Boolean.compare(b.raised, a.raised);
			}
		});
		JSONArray list = new JSONArray();
		for (User user : found) {
			JSONObject item = new JSONObject();
			item.put("user_id", user.id);
			item.put("user_name", user.name);
			item.put("user_age", user.age);
			item.put("user_gender", user.gender);
			list.add(item);
		}
		JSONObject reply = packet(1, 2);
		reply.put("users_list", list);
		client.send(reply);
	}

	/** Degrees on a flat map, the longitude shrunk by the latitude: enough to order by distance. */
	static double distance(User user, double latitude, double longitude) {
		double dx = (user.longitude - longitude) * Math.cos(Math.toRadians(latitude));
		double dy = user.latitude - latitude;
		return dx * dx + dy * dy;
	}

	/**
	 * Stores the message under a new server id, tells the sender, and hands it to an online
	 * recipient at once; an offline one gets it at its next login.
	 */
	@SuppressWarnings("unchecked")
	private void message(Client client, JSONObject p) {
		if (client.user == null) {
			return;
		}
		JSONObject message = new JSONObject(p);
		message.put("message_id", ++lastMessageId);
		message.put("from_id", client.user.id);
		messages.add(message);
		JSONObject reply = packet(1, 4);
		reply.put("message_id", num(p, "message_id"));
		reply.put("server_message_ID", lastMessageId);
		client.send(reply);
		User recipient = users.get(num(p, "to_id"));
		if (recipient != null && recipient.client != null) {
			recipient.client.send(message);
		}
	}
}
