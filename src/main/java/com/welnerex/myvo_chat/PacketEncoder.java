/*
 * Builds every outgoing packet as an org.json object and returns its text as bytes in the platform
 * default charset, UTF-8 on Android. Each builder puts packet_type and, for commands, an outgoing
 * command code. The registration, search-list, voice and raise-profile codes are the ones
 * PacketDecoder removes from the service's commands map when a reply arrives. Media travels as
 * Base64 text in the message field. A JSONException is only printed, so the packet then holds
 * whatever was put before it.
 */
package com.welnerex.myvo_chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class PacketEncoder {
	
	/**
	 * Outgoing packet kinds; they must equal PacketDecoder's TYPE_ values for the same kinds.
	 */
	static int TYPE_COMMAND								=	1;
	static int TYPE_MESSAGE								=	2;
	static int TYPE_PING								=	3;
	
	/**
	 * Outgoing command codes, numbered separately from PacketDecoder's incoming ones.
	 */
	static int COMMAND_REGISTRATION						=	1;
	static int COMMAND_GET_SEARCH_LIST					=	2;
	static int COMMAND_GET_VOICE_FROM_SERVER			=	3;
	static int LOGIN_TO_SERVER							=	4;
	static int COMMAND_GET_USER_INFO_FROM_SERVER		=	5;
	static int COMMAND_SET_GEOLOCATION					=	6;
	static int COMMAND_GET_USER_STATUS_FROM_SERVER		=	7;
	static int COMMAND_GET_ALL_MESSAGES_FROM_SERVER		=	8;	
	static int COMMAND_RAISE_PROFILE					=	9;	
	
	/**
	 * Reads the whole voice file at MyAccountActivity.myVoiceString into an array sized by the
	 * file's length. If the file is missing, length() is 0 and the voice field is empty; a read
	 * error is only printed. Base64.DEFAULT wraps the encoded text into lines.
	 */
	public static byte[] registration(Long myID, String login, int myGender,
			String myName, int myAge, long latitude, long longitude, int appVersion,
			String myLang) {
		
		JSONObject jsonObject = new JSONObject();

	    File myVoiceFile = new File(MyAccountActivity.myVoiceString);
	    byte[] bFile = new byte[(int) myVoiceFile.length()];

	    try {
	        FileInputStream fileInputStream = new FileInputStream(myVoiceFile);
	        fileInputStream.read(bFile);
	        fileInputStream.close();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    
	    byte[] encodedBytes = Base64.encode(bFile, Base64.DEFAULT);
	    
	    try {
	    	
	    	jsonObject.put("packet_type", TYPE_COMMAND);
	    	jsonObject.put("command", COMMAND_REGISTRATION);
			jsonObject.put("myID", myID);
			jsonObject.put("login", login);
			jsonObject.put("gender", myGender);
			jsonObject.put("name", myName);
			jsonObject.put("age", myAge);
			jsonObject.put("lang", myLang);
			jsonObject.put("voice", new String(encodedBytes));
			jsonObject.put("latitude", latitude);
			jsonObject.put("longitude", longitude);
			jsonObject.put("appVersion", appVersion);
					
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    
	    return jsonObject.toString().getBytes();
	}
	
	public static byte[] get_search_List(String lang, int gender,
			int ageFrom, int ageTo, int useGeolocation, long latitude, long longitude, int onlineOnly) {
		
		JSONObject jsonObject = new JSONObject();
		
	    try {
	    	
	    	jsonObject.put("packet_type", TYPE_COMMAND);
			jsonObject.put("command", COMMAND_GET_SEARCH_LIST);
			jsonObject.put("lang", lang);
			jsonObject.put("gender", gender);
			jsonObject.put("ageFrom", ageFrom);
			jsonObject.put("ageTo", ageTo);
			jsonObject.put("useGeolocation", useGeolocation);
			jsonObject.put("onlineOnly", onlineOnly);
			jsonObject.put("latitude", latitude);
			jsonObject.put("longitude", longitude);
					
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    
	    return jsonObject.toString().getBytes();
	}
	
	public static byte[] get_voice_from_server(int user_id) {
		
		JSONObject jsonObject = new JSONObject();
		
	    try {
	    	
	    	jsonObject.put("packet_type", TYPE_COMMAND);
			jsonObject.put("command", COMMAND_GET_VOICE_FROM_SERVER);
			jsonObject.put("user_id", user_id);
					
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    
	    return jsonObject.toString().getBytes();
	}

	/**
	 * Loads the stored message by its local id and sends it; the same message_id comes back in
	 * PacketDecoder's delivery receipt. The id must refer to a stored message, since its fields
	 * are read directly. Returns null when an image cannot be decoded or media bytes are
	 * unavailable, so callers must handle null.
	 */
	public static byte[] sendMessage(long message_id, DatabaseHelper mDatabaseHelper) {
		
		ChatMessage chatMessage = mDatabaseHelper
				.getMessage(message_id);
		JSONObject jsonObject = new JSONObject();
		
		try {
			
			jsonObject.put("packet_type", TYPE_MESSAGE);
			jsonObject.put("message_type", chatMessage.type);
			jsonObject.put("from_id", Connection_service.my_id);
			jsonObject.put("to_id", chatMessage.user_id);
			
			if (chatMessage.type == ChatMessage.type_message) {
				
				jsonObject.put("message", chatMessage.messageText);
			} else if (chatMessage.type == ChatMessage.type_blockUser 
					|| chatMessage.type == ChatMessage.type_unBlockUser ){
				// block and unblock messages carry no payload
			} else if (chatMessage.type == ChatMessage.type_image){
				
        		// Images are decoded as ARGB_8888, resized to ChatActivity.imgSize and sent as
        		// JPEG at quality 75, so the bytes sent differ from the stored file.
        		BitmapFactory.Options options = new BitmapFactory.Options();
        		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        		Bitmap bitmap = BitmapFactory.decodeFile(chatMessage.filePath, options);

				if (bitmap == null) {
					return null;
				}

        		ByteArrayOutputStream stream = new ByteArrayOutputStream();
        		bitmap = ChatActivity.getResizedBitmap(bitmap, ChatActivity.imgSize);
        		bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
        		
        		byte[] encodedBytes = Base64.encode(stream.toByteArray(),
        				Base64.DEFAULT);
        		
        		jsonObject.put("message", new String(encodedBytes));
				
			} else {
				
				// Voice, video and any other media go as their raw file bytes, Base64-encoded.
				byte[] mediaFileBytes = chatMessage.getMediaFile();
				if (mediaFileBytes == null) {
					
					return null;
				}
				
				byte[] encodedBytes = Base64.encode(mediaFileBytes,
						Base64.DEFAULT);
				jsonObject.put("message", new String(encodedBytes));
			}
			
			jsonObject.put("message_id", message_id);
			// message_time is the stored chatMessage.time, not the moment of sending.
			jsonObject.put("message_time", chatMessage.time);
					
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
	    return jsonObject.toString().getBytes();
	}

	/**
	 * lastIncMessageID goes under the key lastMessageID here but under lastIncMessageID in
	 * getAllMessagesFromServer.
	 */
	public static byte[] loginToServer(long user_id, long lastIncMessageID, int appVersion) {

		JSONObject jsonObject = new JSONObject();
		
		try {
			
			jsonObject.put("packet_type", TYPE_COMMAND);
			jsonObject.put("command", LOGIN_TO_SERVER);
			jsonObject.put("user_id", user_id);
			jsonObject.put("lastMessageID", lastIncMessageID);
			jsonObject.put("appVersion", appVersion);
					
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    
	    return jsonObject.toString().getBytes();
	}

	/**
	 * Carries only packet_type; when PacketDecoder receives a ping, it calls the service's ping.
	 */
	public static byte[] ping() {

		JSONObject jsonObject = new JSONObject();
		
		try {
			
			jsonObject.put("packet_type", TYPE_PING);
					
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    
	    return jsonObject.toString().getBytes();
	}

	/**
	 * The reply is handled as PacketDecoder's COMMAND_SET_USER_INFO_FROM_SERVER, which stores the
	 * user.
	 */
	public static byte[] get_user_info_from_server(int user_id) {

		JSONObject jsonObject = new JSONObject();
		
		try {
			
			jsonObject.put("packet_type", TYPE_COMMAND);
			jsonObject.put("command", COMMAND_GET_USER_INFO_FROM_SERVER);
			jsonObject.put("user_id", user_id);
					
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    
	    return jsonObject.toString().getBytes();
	}

	public static byte[] setGeolocation(long latitude, long longitude) {

		JSONObject jsonObject = new JSONObject();
		
		try {
			
			jsonObject.put("packet_type", TYPE_COMMAND);
			jsonObject.put("command", COMMAND_SET_GEOLOCATION);
			jsonObject.put("latitude", latitude);
			jsonObject.put("longitude", longitude);
					
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    
	    return jsonObject.toString().getBytes();
	}

	public static byte[] getStatusFromServer(int user_id) {

		JSONObject jsonObject = new JSONObject();
		
		try {
			
			jsonObject.put("packet_type", TYPE_COMMAND);
			jsonObject.put("command", COMMAND_GET_USER_STATUS_FROM_SERVER);
			jsonObject.put("user_id", user_id);
					
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    
	    return jsonObject.toString().getBytes();
	}

	/**
	 * lastIncMessageID is the server id PacketDecoder last stored; it is 0 after a re-register
	 * with clearLastMessageID 1.
	 */
	public static byte[] getAllMessagesFromServer(long user_id, long lastIncMessageID) {
		
		JSONObject jsonObject = new JSONObject();
		
		try {
			
			jsonObject.put("packet_type", TYPE_COMMAND);
			jsonObject.put("command", COMMAND_GET_ALL_MESSAGES_FROM_SERVER);
			jsonObject.put("user_id", user_id);
			jsonObject.put("lastIncMessageID", lastIncMessageID);
					
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    
	    return jsonObject.toString().getBytes();
	}

	/**
	 * The answer arrives as PacketDecoder's COMMAND_RAISE_PROFILE, which reads purchase fields
	 * back only when raise_status is 1.
	 */
	public static byte[] raiseProfile(String purchasingItemType,
			String purchaseData, String dataSignature) {

		JSONObject jsonObject = new JSONObject();
		
		try {
			
			jsonObject.put("packet_type", TYPE_COMMAND);
			jsonObject.put("command", COMMAND_RAISE_PROFILE);
			jsonObject.put("purchasingItemType", purchasingItemType);
			jsonObject.put("purchaseData", purchaseData);
			jsonObject.put("dataSignature", dataSignature);
					
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
	    
	    return jsonObject.toString().getBytes();
	}
	
}
