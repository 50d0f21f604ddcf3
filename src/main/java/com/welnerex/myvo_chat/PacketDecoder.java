/*
 * Turns each unzipped JSON packet from the server into local effects. decode parses the packet
 * with json-simple and dispatches on packet_type, then on the command code for commands. It
 * updates the service (Connection_service), SharedPreferences, the DatabaseHelper store and media
 * or voice files. Results reach the UI as LocalBroadcastManager broadcasts built by the small
 * intent_ helpers. All of them go through updateUI, which also raises notifications for new
 * messages and new users. Chat messages advance the stored lastIncMessageID, and a message from an
 * unknown user triggers a user-info request whose reply arrives later as
 * COMMAND_SET_USER_INFO_FROM_SERVER.
 */
package com.welnerex.myvo_chat;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class PacketDecoder {
	
	/**
	 * Packet kinds read from packet_type; PacketEncoder uses the same three values for outgoing
	 * packets.
	 */
	static final int TYPE_COMMAND							=	1;
	static final int TYPE_MESSAGE							=	2;
	static final int TYPE_PING								=	3;
	/**
	 * Service that owns this decoder; it is both the broadcast context and the target of every
	 * callback into connection state.
	 */
	private Connection_service	context;
	
	/**
	 * Incoming command codes, numbered separately from PacketEncoder's outgoing ones, so an equal
	 * number can mean different things: incoming 4 is a delivery receipt while outgoing 4 is a
	 * login.
	 */
	static final int COMMAND_SETID							=	1;
	static final int COMMAND_SEARCH_LIST					=	2;
	static final int COMMAND_GET_VOICE_FROM_SERVER			=	3;
	static final int COMMAND_MESSAGE_RECEIVED				=	4;
	static final int COMMAND_SET_USER_INFO_FROM_SERVER		=	5;
	static final int COMMAND_SET_USER_STATUS_FROM_SERVER	=	6;
	static final int COMMAND_RE_REGISTER_USER				=	7;
	static final int COMMAND_OLD_APP_VERSION				=	8;
	static final int COMMAND_RAISE_PROFILE					=	9;
	
	/**
	 * Local broadcast action names; receivers must read the extras under the exact keys the
	 * helpers below put, so renaming a key needs a matching change where it is read.
	 */
	public static String INTENT_NEW_INC_MESSAGE				=	"new_inc_message";
	public static String INTENT_MESSAGE_DELIVERED			=	"message_delivered";
	public static String INTENT_GET_USER_VOICE				=	"get_user_voice";
	public static String INTENT_GET_SEARCH_LIST				=	"get_search_list";
	public static String INTENT_NEW_USER					=	"new_inc_user";
	public static String INTENT_SET_LAST_MESSAGE_ID			=	"set_last_message_ID";
	public static String INTENT_SET_USER_STATUS				=	"set_user_status";
	public static String INTENT_NOTIFICATION				=	"notification";
	public static String INTENT_OLD_APP_VERSION				=	"oldAppVersion";
	public static String INTENT_USER_HAVE_OLD_MESSAGES		=	"userHaveOldMessages";
	public static String INTENT_DOWNLOADING_OLD_MESSAGES	=	"downloadingOldMessages";
	public static String INTENT_OUT_BLOCK_USER				=	"outBlockUser";
	public static String INTENT_INC_BLOCK_USER				=	"incBlockUser";
	public static String INTENT_RAISE_PROFILE				=	"raiseProfile";
	public static String INTENT_SET_USER_AVATAR				=	"setUserAvatar";
	public static String INTENT_NETWORK_STATE				=	"networkState";
	public static String INTENT_START_SEARCHING				=	"startSearching";

	
	public PacketDecoder(Connection_service context) {
		this.context = context;
	}
	
	/**
	 * The users list travels as its JSON text, so a receiver has to parse it again.
	 */
	private void intent_userlist(JSONArray usersList) {

		Intent intent = new Intent(INTENT_GET_SEARCH_LIST);
		intent.putExtra("message", usersList.toString());
		updateUI(intent);
	}
	
	private void intent_uservoice(long user_id) {

		Intent intent = new Intent(INTENT_GET_USER_VOICE);
		intent.putExtra("user_id", user_id);
		updateUI(intent);
	}
	
	/**
	 * message_id is the local database id returned by addMessage, not the server's id.
	 */
	private void intent_incMessage(long message_id, int from_id) {
		
		Intent intent = new Intent(INTENT_NEW_INC_MESSAGE);
		intent.putExtra("message_id", message_id);
		intent.putExtra("from_id", from_id);
		updateUI(intent);
	}
	
	private void intent_Message_delivered(long message_id) {
		
		Intent intent = new Intent(INTENT_MESSAGE_DELIVERED);
		intent.putExtra("message_id", message_id);
		updateUI(intent);
	}
	
	private void intent_newUser(int user_id) {
		
		Intent intent = new Intent(INTENT_NEW_USER);
		intent.putExtra("user_id", user_id);
		updateUI(intent);
	}
	
	/**
	 * lastVisitDate is 0 whenever isOnline is 1, as decode sets it.
	 */
	private void intent_setUserStatus(long user_id, int isOnline, long lastVisitDate) {
		
		Intent intent = new Intent(INTENT_SET_USER_STATUS);
		intent.putExtra("user_id", user_id);
		intent.putExtra("isOnline", isOnline);
		intent.putExtra("lastVisitDate", lastVisitDate);
		updateUI(intent);
	}
	
	private void intent_oldAppVersion(String updateAdress) {
		
		Intent intent = new Intent(INTENT_OLD_APP_VERSION);
		intent.putExtra("updateAdress", updateAdress);
		updateUI(intent);
	}
	
	private void itent_userHaveOldMessages(long numOldMessages) {
		
		Intent intent = new Intent(INTENT_USER_HAVE_OLD_MESSAGES);
		intent.putExtra("numOldMessages", numOldMessages);
		updateUI(intent);
	}
	
	private void intent_downloadingOldMessages() {
		
		Intent intent = new Intent(INTENT_DOWNLOADING_OLD_MESSAGES);
		updateUI(intent);
	}
	
	/**
	 * Sends INTENT_INC_BLOCK_USER for both directions; blockType tells whether the friend blocked,
	 * this account blocked, or the user is unblocked.
	 */
	private void intent_setBlockUser(int user_id, int blockType) {
		
		Intent intent = new Intent(INTENT_INC_BLOCK_USER);
		intent.putExtra("userID", user_id);
		intent.putExtra("blockType", blockType);
		updateUI(intent);
	}
	
	/**
	 * The three purchase strings are empty unless raise_status is 1.
	 */
	private void intent_raise_Profile(int raise_status, String purchasingItemType,
			String purchaseData, String dataSignature) {
		
		Intent intent = new Intent(INTENT_RAISE_PROFILE);
		intent.putExtra("raise_status", raise_status);
		intent.putExtra("purchasingItemType", purchasingItemType);
		intent.putExtra("purchaseData", purchaseData);
		intent.putExtra("dataSignature", dataSignature);
		updateUI(intent);
	}

	/**
	 * Broadcasts first, then does service-side work for only two actions. For a new incoming
	 * message it adds a notification unless the sender is the chat currently open: with
	 * activeChatID 12, a message from 12 raises none and one from 15 does. For a new user it asks
	 * the service for that user's notifications.
	 */
	private void updateUI(Intent intent) {
		
		LocalBroadcastManager.getInstance(context)
				.sendBroadcast(intent);
		
		if (intent.getAction().equals(INTENT_NEW_INC_MESSAGE)){
			
		    // Extras are read back with the types they were put with (long, then int); a
		    // mismatched type would yield the default 0.
		    long message_id = intent.getLongExtra("message_id", 0);
		    int user_id = intent.getIntExtra("from_id", 0);
		    
		    if (user_id != Connection_service.activeChatID){
		    	context.addNotification(user_id, message_id);
		    }
		} else if (intent.getAction().equals(INTENT_NEW_USER)) {
			
			int user_id = intent.getIntExtra("user_id", 0);
			context.getNotifications(user_id);
		}
	}

	/**
	 * Parses one packet and acts on it. json-simple returns whole numbers as Long, hence the
	 * (long) casts and the (int) (long) narrowing. Only ParseException is caught. A missing
	 * numeric key unboxes null and throws NullPointerException, and a value of another type throws
	 * ClassCastException; both reach the caller. Unknown packet types or command codes do nothing.
	 */
	public void decode(String unzippedPacket, SharedPreferences sharedPreferences,
			DatabaseHelper mDatabaseHelper) {

		JSONParser jsonParser = new JSONParser();
		
		try {
			
			JSONObject jsonObject = (JSONObject) jsonParser.parse(unzippedPacket);

			long packet_type = (long) jsonObject.get("packet_type");
			switch ((int) packet_type) {
			case TYPE_COMMAND:
				long command = (long) jsonObject.get("command");
				
				// Registration reply: stores the assigned id, records any pending old messages,
				// then drops the registration command from the service's commands map.
				if (command == COMMAND_SETID) {
					
					long user_id = (long) jsonObject.get("user_id");
					long numOldMessages = (long) jsonObject.get("numOldMessages");
					long lastMessageID = (long) jsonObject.get("lastMessageID");
					
					context.setMyID(user_id);
					
					// With 0 old messages nothing is recorded or broadcast.
					if (numOldMessages > 0) {
						context.setOldMessagesFound(numOldMessages, lastMessageID);
						itent_userHaveOldMessages(numOldMessages);
					}
							
					context.removeFromCommandsMap(PacketEncoder.COMMAND_REGISTRATION);
					
				} else if (command == COMMAND_SEARCH_LIST) {

					JSONArray usersList = (JSONArray) jsonObject.get("users_list");

					intent_userlist(usersList);
					context.removeFromCommandsMap(PacketEncoder.COMMAND_GET_SEARCH_LIST);
					
				} else if (command == COMMAND_GET_VOICE_FROM_SERVER) {

					long user_id = (long) jsonObject.get("user_id");
					String user_voice = (String) jsonObject.get("voiceFile");

					// The voice is written before the broadcast so a receiver can open the file; a
					// failed write is only logged and the broadcast still goes out.
					saveVoiceToCache(user_id, user_voice);
					
					intent_uservoice(user_id);
					context.removeFromCommandsMap(PacketEncoder.COMMAND_GET_VOICE_FROM_SERVER);
					
				} else if (command == COMMAND_MESSAGE_RECEIVED) {

					// Receipt for a message sent by PacketEncoder.sendMessage: message_id is the
					// local id sent there, and server_message_ID becomes the stored
					// lastIncMessageID.
					long message_id = (long) jsonObject.get("message_id");
					long server_message_ID = (long) jsonObject.get("server_message_ID");
					
					Log.d("DEBUG", "set lastIncMessageID received: " + server_message_ID);
					sharedPreferences.edit().putLong("lastIncMessageID",
							server_message_ID).apply();
					
					intent_Message_delivered(message_id);
					mDatabaseHelper.setDeliveredStatus(message_id);
					Log.d("DEBUG", "message received by server: " + message_id);
					
				} else if (command == COMMAND_SET_USER_INFO_FROM_SERVER) {
					
					// Reply to a user-info request made in the TYPE_MESSAGE case for an unknown
					// sender; storing the user and then broadcasting INTENT_NEW_USER lets updateUI
					// fetch that user's notifications.
					int user_id = (int) (long) jsonObject.get("user_id");
					int gender = (int) (long) jsonObject.get("user_gender");
					String name = (String) jsonObject.get("user_name");
					int age = (int) (long) jsonObject.get("user_age");

					Log.d("DEBUG", "inc COMMAND_SET_USER_INFO_FROM_SERVER= " + user_id);
					mDatabaseHelper.addUserItem(user_id, name, age, gender);
					
					intent_newUser(user_id);
					
				} else if (command == COMMAND_SET_USER_STATUS_FROM_SERVER) {
					
					long user_id = (long) jsonObject.get("user_id");
					int isOnline = (int) (long) jsonObject.get("isOnline");
					long lastVisitDate;
					// lastVisitDate is read only for offline users, so an online packet need not
					// carry it.
					if (isOnline == 1) {
						lastVisitDate = 0;
					} else {
						lastVisitDate = (long) jsonObject.get("lastVisitDate");	
					}
					
					intent_setUserStatus(user_id, isOnline, lastVisitDate);
					
				} else if (command == COMMAND_RE_REGISTER_USER) {
					
					long clearLastMessageID = (long) jsonObject.get("clearLastMessageID");
					
					// Only a value of 1 resets lastIncMessageID to 0 before registering again; any
					// other value keeps it.
					if (clearLastMessageID == 1) {
						sharedPreferences.edit().putLong("lastIncMessageID", 0).apply();
					}
					
					context.registerUser(sharedPreferences);

				} else if (command == COMMAND_OLD_APP_VERSION) {
					
					String updateAdress = (String) jsonObject.get("updateAdress");
					
					context.oldAppVersion();
					intent_oldAppVersion(updateAdress);
					
				} else if (command == COMMAND_RAISE_PROFILE) {
					
					int raise_status = (int) (long) jsonObject.get("raise_status");
					
					// The pending raise-profile command is removed whatever the status.
					context.removeFromCommandsMap(PacketEncoder.COMMAND_RAISE_PROFILE);
					
					String purchasingItemType = "";
					String purchaseData = "";
					String dataSignature = "";
					if (raise_status == 1) {
						purchasingItemType = (String) jsonObject.get("purchasingItemType");
						purchaseData = (String) jsonObject.get("purchaseData");
						dataSignature = (String) jsonObject.get("dataSignature");
					}
					
					intent_raise_Profile(raise_status, purchasingItemType, purchaseData, dataSignature);
				}

				break;
			case TYPE_MESSAGE:
				
				String message = "";
				String mediaPath = "";

				// isMine decides which side is the other user: with my_id 7, a packet from 7 to 12
				// is mine and a packet from 12 to 7 is not, yet both belong to user 12.
				long server_message_id = (long) jsonObject.get("message_id");
				int message_type = (int) (long) jsonObject.get("message_type");
				int from_id = (int) (long) jsonObject.get("from_id");
				int to_id = (int) (long) jsonObject.get("to_id");
				boolean isMine = from_id == Connection_service.my_id;
				int userID = isMine ? to_id : from_id;
				// Read as a boxed Long, so a packet without message_time gives null here instead
				// of throwing.
				Long time = (Long) jsonObject.get("message_time");
				
				if (message_type == ChatMessage.type_message) {
					message = (String) jsonObject.get("message");
				} else if (message_type == ChatMessage.type_blockUser) {
					
					// The sender decides the side: from the other user it marks them
					// blockedByFriend, and from this account it marks the recipient blockedByMe.
					if (from_id != Connection_service.my_id) {
						mDatabaseHelper.setUserBlocked(from_id, UsersItem.blockedByFriend);
						intent_setBlockUser(from_id, UsersItem.blockedByFriend);
					} else {
						mDatabaseHelper.setUserBlocked(to_id, UsersItem.blockedByMe);
						intent_setBlockUser(to_id, UsersItem.blockedByMe);
					}
				} else if (message_type == ChatMessage.type_unBlockUser) {
					
					if (from_id != Connection_service.my_id) {
						mDatabaseHelper.setUserBlocked(from_id, UsersItem.unblocked);
						intent_setBlockUser(from_id, UsersItem.unblocked);
					} else {
						mDatabaseHelper.setUserBlocked(to_id, UsersItem.unblocked);
						intent_setBlockUser(to_id, UsersItem.unblocked);
					}
				} else {
					// Any other type is treated as media whose message field holds Base64 file
					// bytes; mediaPath becomes null if the write fails.
					String mediaFileString = (String) jsonObject.get("message");
					mediaPath = saveMediaFile(message_type, mediaFileString);
				}
				
				// Block and unblock messages are stored too, with empty text and an empty media
				// path. An incoming message is stored unread (delivered 0); one of this account's
				// own is already delivered.
				ChatMessage chatMessage = new ChatMessage(message, isMine,
						userID, 0, message_type, mediaPath, null	, time, isMine ? 1 : 0);
				chatMessage.getThumbnail();
				
				long local_message_id = mDatabaseHelper.addMessage(chatMessage);
				
				// An unknown user is not announced yet; their info is requested, and the later
				// COMMAND_SET_USER_INFO_FROM_SERVER reply adds and announces them.
				if (mDatabaseHelper.getUser(userID) != null) {
					
					// block (5) and unblock (6) messages are not announced as new messages
					if (message_type != ChatMessage.type_blockUser && message_type != ChatMessage.type_unBlockUser) {
						intent_incMessage(local_message_id, userID);
					}
				} else {
					
					context.getUserInfoFromServer(userID);
				}
				   
                // While the service's oldMessagesNum is positive, each stored message calls
                // deleteMessageFromOldMessagesNum and broadcasts download progress.
                if (Connection_service.oldMessagesNum > 0) {
                	context.deleteMessageFromOldMessagesNum();
                	intent_downloadingOldMessages();
                }

				// Stored only after the message is saved, so lastIncMessageID moves past a message
				// once it is in the database.
				sharedPreferences.edit().putLong("lastIncMessageID",
						server_message_id).apply();
								
				break;
			case TYPE_PING:
            	// Incoming ping; the response is left to the service.
            	context.ping();

				break;
			}

		} catch (ParseException e) {
			
			// A malformed packet is only printed and otherwise ignored.
			e.printStackTrace();
		}
	}
	
	/**
	 * Decodes Base64 media and writes it to a new path from getMediaFilePath. Returns that path,
	 * or null when the file cannot be opened or written. Base64.decode throws
	 * IllegalArgumentException on bad input, which is not caught here.
	 */
	private String saveMediaFile(int type, String mediaString) {
		
		byte[] encodedBytes = Base64.decode(mediaString, Base64.DEFAULT);
		String path = getMediaFilePath(type);
	    
		try (FileOutputStream fos = new FileOutputStream(path)) {
			
	        fos.write(encodedBytes);
		} catch (FileNotFoundException e) {
			
			e.printStackTrace();
			Log.d("DEBUG", "FileNotFoundException");
			
			path = null;
			
		} catch (IOException e) {

			e.printStackTrace();
			Log.d("DEBUG", "IOException");
			
			path = null;
		}
		
		
		return path;
	} 
	
	/**
	 * Writes a user's voice to cacheFolder/<user_id>.3gpp, replacing any earlier file for that
	 * user, so only the latest voice per user is kept.
	 */
	private void saveVoiceToCache(long user_id, String user_voice) {
		
		 byte[] encodedBytes = Base64.decode(user_voice, Base64.DEFAULT);
		 
		 try (FileOutputStream fos = new FileOutputStream(MyAccountActivity.cacheFolder + "/" + user_id + ".3gpp")) {
			
			 fos.write(encodedBytes);
		 } catch (FileNotFoundException e) {
		
			 e.printStackTrace();
			 Log.d("DEBUG", "FileNotFoundException");
		} catch (IOException e) {

			e.printStackTrace();
			Log.d("DEBUG", "IOException");
		}
	}
	
	/**
	 * Builds a path in the incoming folder for the type, named by a prefix, the current time
	 * string and an extension, for example IMG_<time>.jpg for an image. Types other than image,
	 * voice and video get an empty string.
	 */
	public static String getMediaFilePath(int type) {
		
		String filePath = "";
		String timeStamp = ChatMessage.getCurrentTime().toString();
		
    	switch (type) {
        case ChatMessage.type_image:
        	
        	filePath = MyAccountActivity.incImageFolder.toString() +
        			File.separator + "IMG_" + timeStamp + ".jpg";
            break;
        case ChatMessage.type_voice:

        	filePath = MyAccountActivity.voiseFolder.toString() +
        			File.separator + "AUD_" + timeStamp + ".3gpp";
            break;
        case ChatMessage.type_video:

        	filePath = MyAccountActivity.incVideoFolder.toString() +
        			File.separator + "VID_" + timeStamp + ".mp4";
            break;
        default:
            return "";
    	}
        
        return filePath;
	}
}
