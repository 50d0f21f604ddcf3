package com.welnerex.myvo_chat;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/** A second user: a client that speaks the app's protocol to the chat server. */
class PeerClient implements AutoCloseable {
	private final Socket socket;
	private final DataInputStream in;
	private final DataOutputStream out;

	PeerClient(int port) throws IOException {
		socket = new Socket("localhost", port);
		// After 10 seconds without data, a read throws SocketTimeoutException, so a test whose
		// reply never comes fails instead of hanging.
		socket.setSoTimeout(10000);
		in = new DataInputStream(socket.getInputStream());
		out = new DataOutputStream(socket.getOutputStream());
	}

	void send(String json) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the GZIP stream at the end of this block writes its trailer, so bytes.size()
		// below counts the whole compressed packet.
		try (GZIPOutputStream zip = new GZIPOutputStream(bytes)) {
			zip.write(json.getBytes(StandardCharsets.UTF_8));
		}
		out.writeInt(bytes.size());
		bytes.writeTo(out);
		out.flush();
	}

	/** The next packet that is not a ping. */
	JSONObject receive() throws IOException {
		while (true) {
			byte[] packet = new byte[in.readInt()];
			in.readFully(packet);
			JSONObject json = (JSONObject) JSONValue.parse(Connection_service.unzip(packet));
			// json-simple parses whole numbers as Long, hence the cast; packet type 3 is the
			// server's ping.
			if ((long) json.get("packet_type") != 3) {
				return json;
			}
		}
	}

	/** Registers a female user with a voice sample and returns the id that the server gives. */
	long register(String login, String name, int age) throws IOException {
		send("{\"packet_type\":1,\"command\":1,\"login\":\"" + login + "\",\"gender\":1,\"name\":\"" + name
				+ "\",\"age\":" + age + ",\"lang\":\"en\",\"voice\":\"cGVlciB2b2ljZQ==\",\"latitude\":0,\"longitude\":0,\"appVersion\":1}");
		// The first packet after the pings is taken as the registration reply, whose user_id is
		// the new id.
		return (long) receive().get("user_id");
	}

	void sendText(long from, long to, String text) throws IOException {
		send("{\"packet_type\":2,\"message_type\":0,\"from_id\":" + from + ",\"to_id\":" + to + ",\"message\":\"" + text
				+ "\",\"message_id\":1,\"message_time\":" + System.currentTimeMillis() + "}");
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
