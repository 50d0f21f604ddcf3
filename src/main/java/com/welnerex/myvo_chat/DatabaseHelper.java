/*
 * Stores chat messages and contacts in a local SQLite database with two tables, one row per
 * message and one per user, and turns rows into ChatMessage and UsersItem objects. Chat reads page
 * backwards in time, up to fifty rows per call, and add day separator and load-more marker rows.
 * User reads attach each user's latest message and unread count through two extra queries. The
 * delivered column does double duty: for outgoing rows it marks delivery, and for incoming rows it
 * marks them as read. Message types 5 and 6 are the rows checkBlockStatus reads to derive block
 * state, and they are kept out of chat lists and counts.
 */
package com.welnerex.myvo_chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class DatabaseHelper extends SQLiteOpenHelper{

	/**
	 * Raising this runs onUpgrade, which drops both tables, so all stored messages and users are
	 * lost.
	 */
	private static final int DATABASE_VERSION = 1;
	
	private static final String DATABASE_NAME = "myvo_database";
	private static final String MESSAGES_ITEMS = "messages_items";
	private static final String USERS_ITEMS = "users_items";
	
	private static final String COLUMN_ID = "id";

	private static final String COLUMN_USER_ID = "user_id";
	private static final String COLUMN_USER_NAME = "user_name";
	private static final String COLUMN_USER_AGE = "user_age";
	private static final String COLUMN_USER_AVATAR_PATH = "user_avatar_path";
	private static final String COLUMN_USER_SEX = "user_sex";
	/**
	 * This string is the on-disk column name, so changing it breaks existing databases unless
	 * DATABASE_VERSION is raised too, which recreates the tables.
	 */
	private static final String COLUMN_USER_BLOCKED = "user_bloked";
	
	private static final String COLUMN_MESSAGE = "message";
	private static final String COLUMN_ISMINE = "isMine";
	private static final String COLUMN_TYPE = "type";
	private static final String COLUMN_FILE_PATH = "filePath";
	private static final String COLUMN_FILE_Thumbnail = "fileThumbnail";
	private static final String COLUMN_TIME = "time";
	private static final String COLUMN_DELIVERED = "delivered";
	/**
	 * Used for string resources in date labels and notification text, and passed to the gallery
	 * scan when files are deleted.
	 */
	Context context;
	/**
	 * Shared handle that most methods reassign from getReadableDatabase or getWritableDatabase
	 * before use.
	 */
	private SQLiteDatabase db;
	/**
	 * Page size for getAllMessages: at most this many messages are read per call.
	 */
	private static final int MAX_LINES = 50; 


	public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
           this.context=context;
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Messages refer to users only by the user_id value, with no foreign key, so messages can
		// exist for users with no users_items row; getNewUsers looks for exactly those.
		String CREATE_MESSAGES_TABLE = "CREATE TABLE " + MESSAGES_ITEMS+ "(" + "id INTEGER PRIMARY KEY AUTOINCREMENT," +
		        COLUMN_USER_ID + " integer NOT NULL," + COLUMN_MESSAGE + " TEXT," + COLUMN_ISMINE  + " integer NOT NULL,"
		        + COLUMN_TYPE  + " integer NOT NULL," + COLUMN_FILE_PATH + " TEXT," + COLUMN_TIME  + " LONG NOT NULL," + 
		        		COLUMN_DELIVERED  + " integer NOT NULL," + COLUMN_FILE_Thumbnail + " BLOB " +")";
		db.execSQL(CREATE_MESSAGES_TABLE);
		
		// The unique user_id lets addUserItem's CONFLICT_IGNORE insert keep a single row per user.
		String CREATE_USERS_TABLE = "CREATE TABLE " + USERS_ITEMS+ "(" + "id INTEGER PRIMARY KEY AUTOINCREMENT,"+
		        COLUMN_USER_ID + " integer unique," + COLUMN_USER_NAME + " TEXT NOT NULL," + COLUMN_USER_AGE  + " integer NOT NULL,"
		        + COLUMN_USER_SEX  + " integer NOT NULL," + COLUMN_USER_AVATAR_PATH + " TEXT," + COLUMN_USER_BLOCKED  + " integer NOT NULL" + ")";
		db.execSQL(CREATE_USERS_TABLE);
		
		
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Tables are dropped rather than migrated, so any version change discards all data before
		// onCreate rebuilds the tables.
		db.execSQL("DROP TABLE IF EXISTS " + MESSAGES_ITEMS);
		db.execSQL("DROP TABLE IF EXISTS " + USERS_ITEMS);
		
		onCreate(db);
		
	}
	
	
	
	/**
	 * Builds one page of a user's chat, newest first. It reads up to MAX_LINES messages: all of
	 * them when startFromTime is 0, otherwise only those strictly older than it. Passing the time
	 * of the oldest message already shown therefore fetches the next older page. Day separators go
	 * between days, and at most one marker row goes at the end.
	 */
	public ArrayList<ChatMessage> getAllMessages(int user_id, long startFromTime) {
		long lastAddedMessageTime =0;
		long previousDate = 0;
		// Time of the user's oldest visible message; used after the loop to tell whether older
		// messages remain.
		long firstMessageTime = getFirstUserMessageTime(user_id);

		// Types 5 and 6 are block-state rows and never appear in the chat.
		String selection = COLUMN_TYPE + " !=5 AND " + COLUMN_TYPE + " !=6 AND "; 
		if(startFromTime == 0){
			selection += COLUMN_USER_ID + "=" + user_id;
		}else{
			selection += COLUMN_USER_ID + "=" + user_id + " AND " + COLUMN_TIME + "<"+ startFromTime;
		}
	    
		ArrayList<ChatMessage> items = new ArrayList<ChatMessage>();
		db = this.getReadableDatabase();
        // Descending time order with a limit returns the newest matching rows. The column order
        // here fixes the cursor indexes read below.
        Cursor cursor = db.query(MESSAGES_ITEMS, new String[] { COLUMN_USER_ID, COLUMN_MESSAGE, COLUMN_ISMINE, COLUMN_TYPE, COLUMN_FILE_PATH, COLUMN_ID, COLUMN_FILE_Thumbnail, COLUMN_TIME
        		, COLUMN_DELIVERED }, selection, null, null, null, COLUMN_TIME + " DESC", String.valueOf(MAX_LINES));
        
        if(cursor != null){
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
            	
            	int user_id2 = cursor.getInt(0);
            	String message = cursor.getString(1);
            	Boolean flag_isMine = cursor.getInt(2)==1;
            	int type = cursor.getInt(3);
            	String filePath = cursor.getString(4);
            	long messageId = cursor.getLong(5);
            	// addMessageItem stores thumbnails as JPEG bytes; a null blob leaves the thumbnail
            	// null.
            	byte[] thumbnailByte = cursor.getBlob(6);
            	Bitmap thumbnail = null;
            	if(thumbnailByte!=null){
            		thumbnail = BitmapFactory.decodeByteArray(thumbnailByte, 0, thumbnailByte.length);
            	}
            	long time = cursor.getLong(7);
            	int delivered = cursor.getInt(8);
            	
            	// Rows arrive newest to oldest, so when this row is on an earlier day than the
            	// previous one, a separator labelled with the previous, newer day is added after
            	// that day's messages. Example: rows from today, today, yesterday give message,
            	// message, an upper-cased today separator, then message.
            	if((previousDate != 0) && (getDateFromTimestamp(previousDate) != getDateFromTimestamp(time))) {
            		String dateSeparator = getDateSeparator(previousDate);
            		items.add(new ChatMessage(true, ChatMessage.status_dateSeparator, dateSeparator.toUpperCase(Locale.getDefault()), 0, true));
            	}
            	previousDate = time;
            	items.add(new ChatMessage (message,flag_isMine,user_id2, messageId, type, filePath, thumbnail, time, delivered));
            	lastAddedMessageTime = time;
                cursor.moveToNext();
            }
            
            Log.d("DEBUG", "lastAddedMessageTime= "+lastAddedMessageTime);
            Log.d("DEBUG", "firstMessageTime= "+firstMessageTime);
            
            // If the oldest loaded message is still newer than the user's first message, older
            // rows remain and a load-more marker ends the list. Example: first message at 500 and
            // page ending at 1000 adds the marker. If the two times are equal, the whole history
            // is loaded, so the oldest day's separator, which the loop never emits, is added
            // instead. With no messages both times are 0, and the size check adds nothing.
            if(lastAddedMessageTime > firstMessageTime ){
            	items.add(new ChatMessage(true, ChatMessage.status_downloadPrevMessages, null, 0, true));
            }else if (lastAddedMessageTime == firstMessageTime & items.size() > 0) {
        		Log.d("DEBUG", "previousDate= "+previousDate);
        		String dateSeparator = getDateSeparator(previousDate);
        		Log.d("DEBUG", "dateSeparator= "+dateSeparator);
        		items.add(new ChatMessage(true, ChatMessage.status_dateSeparator, dateSeparator.toUpperCase(Locale.getDefault()), 0, true));
            }
            cursor.close();
            return items;
        }else{
        	return items;
        }
	}
	
	/**
	 * Returns ids of outgoing messages still marked undelivered; setDeliveredStatus removes a
	 * message from this result.
	 */
	public ArrayList<Long> getOldMessages() {
		ArrayList<Long> items = new ArrayList<Long>();
		db = this.getReadableDatabase();
		String selection = COLUMN_DELIVERED + "=0 AND " + COLUMN_ISMINE+"=1";
		Cursor cursor = db.query(MESSAGES_ITEMS, new String[] { COLUMN_ID }, selection, null, null, null, null, null);
        if(cursor != null){
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
            	long messageId = cursor.getLong(0);
            	Log.d("DEBUG", "messageId= "+messageId);
                items.add(messageId);
                cursor.moveToNext();
            }
            cursor.close();
            return items;
        }else{
        	return items;
        }
        
	}
	
	/**
	 * Finds user ids that appear in messages but have no users_items row. The query yields one row
	 * per message, so duplicates are dropped here with a linear contains check, keeping first-seen
	 * order.
	 */
	public ArrayList<Integer> getNewUsers() {
		ArrayList<Integer> items = new ArrayList<Integer>();
		db = this.getReadableDatabase();
		String selection = COLUMN_USER_ID+ " NOT IN "+ "(SELECT "+ COLUMN_USER_ID + " FROM " + USERS_ITEMS +")";
		
		Cursor cursor = db.query(MESSAGES_ITEMS, new String[] { COLUMN_USER_ID }, selection, null, null, null, null, null);
        if(cursor != null){
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
            	int userId = cursor.getInt(0);
            	
            	if(items.contains(userId)==false){
            		items.add(userId);	
            	}
            	
                cursor.moveToNext();
            }
            cursor.close();
            return items;
        }else{
        	return items;
        }
	}
	
	
	/**
	 * Returns the day in the default time zone as the year times 1000 plus the day of the year,
	 * so a later day always gives a larger number.
	 */
	public static long getDateFromTimestamp(Long time) {
    	Calendar smsTime = Calendar.getInstance(Locale.US); 
    	smsTime.setTimeInMillis(time);
    	// Example: 1 February 2024 is day 32, giving 2024032; 31 December 2023 gives 2023365.
    	return smsTime.get(Calendar.YEAR) * 1000 + smsTime.get(Calendar.DAY_OF_YEAR);
	}
    
   /**
    * Chooses the label by comparing day keys. It uses the today or yesterday resource string when
    * the day matches now or one day back. Otherwise it formats day and month for the current year,
    * or day, month and year for other years. Yesterday comes from Calendar arithmetic, so on 1
    * January it is 31 December of the year before.
    */
   public String getDateSeparator(long dateLong) {
    	String message_date_string = "";
    	Calendar smsTime = Calendar.getInstance(Locale.US);
    	smsTime.setTimeInMillis(dateLong);
    	Calendar now = Calendar.getInstance(Locale.US);
    	Calendar yesterday = Calendar.getInstance(Locale.US);
    	yesterday.add(Calendar.DATE, -1);
    	if(getDateFromTimestamp(now.getTimeInMillis()) == getDateFromTimestamp(dateLong)){
    		message_date_string = context.getResources().getString(R.string.today);
    	}else if (getDateFromTimestamp(yesterday.getTimeInMillis()) == getDateFromTimestamp(dateLong)){
    		message_date_string = context.getResources().getString(R.string.yesterday);
    	}else if (now.get(Calendar.YEAR) == smsTime.get(Calendar.YEAR)){
    		message_date_string = DateFormat.format("d MMMM", smsTime).toString();
    	}else{
    		message_date_string = DateFormat.format("dd MMMM yyyy", smsTime).toString();
    	}
    	return message_date_string;
	}
	
	/**
	 * Ascending time order with limit 1 gives the time of the oldest visible message; 0 means the
	 * user has none.
	 */
	public long getFirstUserMessageTime(int user_id) {
		String selection = COLUMN_USER_ID + "=" + user_id+" AND " + COLUMN_TYPE + " !=6 AND " + COLUMN_TYPE + " !=5";
		long firstMessageTime = 0;
		db = this.getReadableDatabase();
        Cursor cursor = db.query(MESSAGES_ITEMS, new String[] { COLUMN_USER_ID, COLUMN_TIME }, selection, null, null, null, COLUMN_TIME, String.valueOf(1));
        
        if(cursor != null && cursor.moveToFirst()){
        	firstMessageTime = cursor.getLong(1);
        }
        if(cursor != null){
       	 	cursor.close();
        }
	    return firstMessageTime;
	}
	
	/**
	 * Returns the visible message with the highest row id, meaning the most recently inserted one,
	 * which need not have the latest time. Returns null if there is none. With limit 1, moveToLast
	 * lands on that single row.
	 */
	public ChatMessage getLastUserMessage(int user_id) {
		String selection = COLUMN_TYPE + " !=5 AND " + COLUMN_TYPE + " !=6"
			+ " AND " + COLUMN_USER_ID + "=" + user_id;
	    ChatMessage lastmessage = null;
		db = this.getReadableDatabase();
        Cursor cursor = db.query(MESSAGES_ITEMS, new String[] { COLUMN_USER_ID, COLUMN_MESSAGE, COLUMN_ISMINE, COLUMN_TYPE, COLUMN_FILE_PATH, COLUMN_ID, COLUMN_FILE_Thumbnail, COLUMN_TIME
        		, COLUMN_DELIVERED }, selection, null, null, null, COLUMN_ID + " DESC", String.valueOf(1));
        
        if(cursor != null && cursor.moveToLast()){
        	int user_id2 = cursor.getInt(0);
            String message = cursor.getString(1);
            Boolean flag_isMine = cursor.getInt(2)==1;
            int type = cursor.getInt(3);
            String filePath = cursor.getString(4);
            int messageId = cursor.getInt(5);
            byte[] thumbnailByte = cursor.getBlob(6);
            Bitmap thumbnail = null;
            if(thumbnailByte!=null){
            	thumbnail = BitmapFactory.decodeByteArray(thumbnailByte, 0, thumbnailByte.length);
        	}
            
            Long time = cursor.getLong(7);
            int delivered = cursor.getInt(8);
            
            lastmessage = new ChatMessage (message,flag_isMine,user_id2, messageId, type, filePath, thumbnail, time, delivered);
        }
        if(cursor != null){
        	cursor.close();
        }
	    return lastmessage;
	}
	
	
	/**
	 * Loads one message by row id; returns null when no row matches.
	 */
	public ChatMessage getMessage(long message_id) {
		String selection = COLUMN_ID + "=" + message_id;
	    ChatMessage chatMessage = null;
		
		db = this.getReadableDatabase();
        Cursor cursor = db.query(MESSAGES_ITEMS, new String[] { COLUMN_USER_ID, COLUMN_MESSAGE, COLUMN_ISMINE, COLUMN_TYPE, COLUMN_FILE_PATH, COLUMN_ID, COLUMN_FILE_Thumbnail, COLUMN_TIME
        		, COLUMN_DELIVERED }, selection, null, null, null, null, null);
        
        if(cursor != null && cursor.moveToLast()){
        	int user_id2 = cursor.getInt(0);
            String message = cursor.getString(1);
            Boolean flag_isMine = cursor.getInt(2)==1;
            int type = cursor.getInt(3);
            String filePath = cursor.getString(4);
            int messageId = cursor.getInt(5);
            byte[] thumbnailByte = cursor.getBlob(6);
            Bitmap thumbnail = null;
            if(thumbnailByte!=null){
            	thumbnail = BitmapFactory.decodeByteArray(thumbnailByte, 0, thumbnailByte.length);
        	}
            
            Long time = cursor.getLong(7);
            int delivered = cursor.getInt(8);
            
            chatMessage = new ChatMessage (message,flag_isMine,user_id2, messageId, type, filePath, thumbnail, time, delivered);
        }
        if(cursor != null){
        	cursor.close();
        }
	    return chatMessage;
	}
	
	/**
	 * Counts incoming visible messages whose delivered flag is still 0, which for incoming rows
	 * means unread; setReadedStatus clears them. Only the row count is used, so the selected
	 * columns and ordering do not affect the result.
	 */
	public int getNumUnreadedMessages(int user_id) {
		String selection = COLUMN_TYPE + " !=5 AND " + COLUMN_TYPE + " !=6"
				+ " AND " + COLUMN_USER_ID + "=" + user_id + " AND " + COLUMN_ISMINE + "= 0 AND " + COLUMN_DELIVERED + "= 0";
		int numRows = 0;
		db = this.getReadableDatabase();
        Cursor cursor = db.query(MESSAGES_ITEMS, new String[] { COLUMN_USER_ID, COLUMN_ID}, selection, null, null, null, COLUMN_ID, null);
        if(cursor != null){
        	numRows = cursor.getCount();
        	cursor.close();
        }
	    return numRows;
	}
	
	/**
	 * Each user row triggers two more queries, for the last message and the unread count, so cost
	 * grows with the number of users.
	 */
	public List<UsersItem> getAllUsers() {
		List<UsersItem> items = new ArrayList<UsersItem>();
		db = this.getReadableDatabase();
        Cursor cursor = db.query(USERS_ITEMS, new String[] { COLUMN_USER_ID, COLUMN_USER_NAME, COLUMN_USER_AGE, COLUMN_USER_SEX, COLUMN_USER_AVATAR_PATH, COLUMN_USER_BLOCKED }, null, null, null, null, null, null);
        if(cursor != null){
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
            	int user_id = cursor.getInt(0);
                String user_name = cursor.getString(1);
                int user_age = cursor.getInt(2);
                int user_sex = cursor.getInt(3);
                String user_avatar_path = cursor.getString(4);
                int user_blocked = cursor.getInt(5);
                ChatMessage lastmessage = getLastUserMessage(user_id);
                int unReadedMessages = getNumUnreadedMessages(user_id);
                Log.d("DEBUG", "unReadedMessages="+unReadedMessages);
                items.add(new UsersItem (user_id, user_name, user_age, user_sex, lastmessage, user_avatar_path, 
                		unReadedMessages, user_blocked));
                cursor.moveToNext();
            }
            cursor.close();
            return items;
        }else{
        	return items;
        }
	}

	/**
	 * Inserts through one writable handle without a transaction, so each insert stands alone; a
	 * null or empty list does nothing. Each item gets its new row id written back by
	 * addMessageItem.
	 */
	public void addItems(List<ChatMessage> items) {
		if (items!=null && items.size()>0){
			SQLiteDatabase db = this.getWritableDatabase();
			for (ChatMessage item : items) {
				addMessageItem (db, item);
			}
		}
	}
	
	/**
	 * Derives block state from the user's type 5 or 6 row with the latest time; with no such row
	 * the user counts as unblocked.
	 */
	public int checkBlockStatus(int user_id) {
		int blockStatus = UsersItem.unblocked;
		String selection = COLUMN_USER_ID + "=" + user_id+" AND (" + COLUMN_TYPE + " =5 OR "+ COLUMN_TYPE + "=6)";
		db = this.getReadableDatabase();
        Cursor cursor = db.query(MESSAGES_ITEMS, new String[] { COLUMN_ISMINE, COLUMN_TYPE }, selection, null, null, null, COLUMN_TIME + " DESC", String.valueOf(1));
        if(cursor != null && cursor.moveToLast()){
        	Boolean flag_isMine = cursor.getInt(0)==1;
        	int type = cursor.getInt(1);
        	// 1: the latest block message is mine, 2: it came from the other user
        	if(type == ChatMessage.type_blockUser){
        		if(flag_isMine){
        			blockStatus = UsersItem.blockedByMe;
        		}else{
        			blockStatus = UsersItem.blockedByFriend;
        		}
        	}
        }
        if(cursor != null){
        	cursor.close();
        }
	    return blockStatus;
	}
	
	/**
	 * The stored block status is taken from the message history at insert time. A user who already
	 * has a row is left unchanged because of CONFLICT_IGNORE on the unique user_id, so name, age
	 * and sex are not refreshed. The avatar path starts null and is set by setUserAvatarPath.
	 */
	public void addUserItem(int user_id, String user_name, int user_age, int user_sex) {
		db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(COLUMN_USER_ID, user_id);
		values.put(COLUMN_USER_NAME, user_name);
		values.put(COLUMN_USER_AGE, user_age);
		values.put(COLUMN_USER_SEX, user_sex);
		values.put(COLUMN_USER_BLOCKED, checkBlockStatus(user_id));
		db.insertWithOnConflict(USERS_ITEMS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}
	
	public long addMessage(ChatMessage mess) {
		db = this.getWritableDatabase();
		return addMessageItem (db,mess);
	}
	
	/**
	 * Shared by addMessage and addItems. Writes the new row id into item.messageId as well as
	 * returning it; SQLiteDatabase.insert gives -1 on failure.
	 */
	private long addMessageItem(final SQLiteDatabase db, final ChatMessage item) {
		ContentValues values = new ContentValues();
		
		byte[] thumbnailByte = null;
		if(item.thumbnail!=null){
			// The thumbnail is passed through getResizedBitmap with 64 and stored as JPEG at
			// quality 25 to keep the blob small; the full file stays at filePath.
			Bitmap thumbnail = ChatActivity.getResizedBitmap(item.thumbnail, 64);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			thumbnail.compress(Bitmap.CompressFormat.JPEG, 25, stream);
			thumbnailByte = stream.toByteArray();
		}
		values.put(COLUMN_USER_ID, item.user_id);
		values.put(COLUMN_MESSAGE, item.messageText);
		values.put(COLUMN_ISMINE, item.isMine ? 1 : 0);
		values.put(COLUMN_TYPE, item.type);
		values.put(COLUMN_FILE_PATH, item.filePath);
		values.put(COLUMN_FILE_Thumbnail, thumbnailByte);
		values.put(COLUMN_TIME, item.time);
		values.put(COLUMN_DELIVERED, item.delivered);
		long message_id = db.insert(MESSAGES_ITEMS, null, values);
		item.messageId = message_id;
		return message_id;
	}
	
	/**
	 * Returns null when the user has no users_items row. Because user_id is unique, the loop runs
	 * at most once.
	 */
	public UsersItem getUser(int user_id) {
		UsersItem user = null;
		String selection = COLUMN_USER_ID+"=" + user_id;
		db = this.getReadableDatabase();
        Cursor cursor = db.query(USERS_ITEMS, new String[] { COLUMN_USER_ID, COLUMN_USER_NAME, COLUMN_USER_AGE, COLUMN_USER_SEX, COLUMN_USER_AVATAR_PATH, COLUMN_USER_BLOCKED }, selection, null, null, null, null, null);
        if(cursor != null){
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                String user_name = cursor.getString(1);
                int user_age = cursor.getInt(2);
                int user_sex = cursor.getInt(3);
                String user_avatar_path = cursor.getString(4);
                int user_blocked = cursor.getInt(5);
                ChatMessage lastmessage = getLastUserMessage(user_id);
                int unReadedMessages = getNumUnreadedMessages(user_id);
                user = new UsersItem (user_id, user_name, user_age, user_sex, lastmessage, user_avatar_path, unReadedMessages, user_blocked);
                cursor.moveToNext();
            }
            cursor.close();
            
        }
        return user;
	}
	
	/**
	 * Removes a user and all their messages. With deleteMediaFiles set, files are deleted first,
	 * because their paths are read from the message rows about to be removed. Only files of
	 * received messages (isMine 0) are deleted; files of the user's own messages are kept.
	 */
	public void deleteUser(int user_id, Boolean deleteMediaFiles) {
		String selection = COLUMN_USER_ID + "=" + user_id;
		if(deleteMediaFiles){
			db = this.getReadableDatabase();
	        Cursor cursor = db.query(MESSAGES_ITEMS, new String[] { COLUMN_FILE_PATH, COLUMN_ISMINE }, selection, null, null, null, null, null);
	        if(cursor != null){
	            cursor.moveToFirst();
	            while (cursor.isAfterLast() == false) {
	                String file_path = cursor.getString(0);
	                int isMine = cursor.getInt(1);
	                if ((file_path!=null) && isMine==0){
	                	File file = new File(file_path);
	                	if(file.exists()){
	                		ChatActivity.scanFileInGallery(file_path, true, context);
		                	file.delete();
	                	}
	                }
	                cursor.moveToNext();
	            }
	            cursor.close();
	        }
		}
		db = this.getWritableDatabase();
		db.delete(USERS_ITEMS, selection, null);
		db.delete(MESSAGES_ITEMS, selection, null);
		
	}
	
	/**
	 * If the user has no row yet, the update changes nothing.
	 */
	public void setUserAvatarPath(int user_id, String avatarPath) {
		db=this.getWritableDatabase();
		String selection = "user_id="+user_id;
		ContentValues values = new ContentValues();
		values.put("user_avatar_path", avatarPath);
		db.update(USERS_ITEMS, values, selection, null);
	}
	
	/**
	 * The column holds the same values checkBlockStatus returns and addUserItem stores; if the
	 * user has no row, nothing changes.
	 */
	public void setUserBlocked(int user_id, int blockType) {
		db=this.getWritableDatabase();
		String selection = "user_id="+user_id;
		ContentValues values = new ContentValues();
		values.put(COLUMN_USER_BLOCKED, blockType);
		db.update(USERS_ITEMS, values, selection, null);
	}
	
	public void deleteMessage(long messageId) {
		db=this.getWritableDatabase();
		String selection = COLUMN_ID + "=" + messageId;
		Log.d("DEBUG", "delete message= "+selection);
		db.delete(MESSAGES_ITEMS, selection, null);
	}
	
	/**
	 * For an outgoing message this marks it delivered, removing it from getOldMessages.
	 */
	public void setDeliveredStatus(long message_id) {
		db=this.getWritableDatabase();
		String selection = COLUMN_ID + "=" + message_id;
		ContentValues values = new ContentValues();
		values.put(COLUMN_DELIVERED, 1);
		db.update(MESSAGES_ITEMS, values, selection, null);
	}
	
	/**
	 * Marks every incoming message from the user as read by setting delivered, which brings
	 * getNumUnreadedMessages to 0 for them.
	 */
	public void setReadedStatus(int user_id) {
		db=this.getWritableDatabase();
		String selection = COLUMN_USER_ID + "=" + user_id +" AND " + COLUMN_ISMINE+ "= 0";
		ContentValues values = new ContentValues();
		values.put(COLUMN_DELIVERED, 1);
		db.update(MESSAGES_ITEMS, values, selection, null);
	}
	
	/**
	 * Types other than text, image, video and voice give an empty string.
	 */
	private String getNotificationText(String user_name,String message, int type) {
		String messageString = "";
		if (type == ChatMessage.type_message){
			messageString = user_name + ": " + message;	
		}else if (type == ChatMessage.type_image){
			messageString = user_name + ": " + context.getResources().getString(R.string.type_image);	
		}else if (type == ChatMessage.type_video){
			messageString = user_name + ": " + context.getResources().getString(R.string.type_video);	
		}else if (type == ChatMessage.type_voice){
			messageString = user_name + ": " + context.getResources().getString(R.string.type_voice);	
		}
		return messageString;
	}
	
	/**
	 * Builds the notification line for one message, naming the sender from users_items; an unknown
	 * message id gives an empty string.
	 */
	public String getNotification(Long message_id) {
		String notificationMessage = "";
		String selection = COLUMN_ID + "=" + message_id;
		db = this.getReadableDatabase();
        Cursor cursor = db.query(MESSAGES_ITEMS, new String[] { COLUMN_USER_ID, COLUMN_MESSAGE, COLUMN_TYPE, COLUMN_ID }, selection, null, null, null, null, null);
        if(cursor != null && cursor.moveToLast()){
            	int userId = cursor.getInt(0);
                String message = cursor.getString(1);
                int type = cursor.getInt(2);
                UsersItem userItem = getUser(userId);
                notificationMessage = getNotificationText(userItem.name,message, type);
        }
        if(cursor != null){
            cursor.close();
        }
        return notificationMessage;
	}
	
	/**
	 * Selects incoming unread messages, for one user or for all users when user_id is 0, and hands
	 * each one to connService.addNotification. When a given user has no users_items row, their
	 * details are requested from the server first.
	 */
	public List<String> getAllNotifications(int user_id, Connection_service connService) {
		List<String> notificationsList = new ArrayList<String>();
		String selection = COLUMN_DELIVERED + "=0 AND " + COLUMN_ISMINE+"= 0";
		if(user_id!=0){
			selection += " AND " + COLUMN_USER_ID + "=" + user_id;
			if(getUser(user_id)==null){
				connService.getUserInfoFromServer(user_id);
			}
		}
		
		db = this.getReadableDatabase();
        Cursor cursor = db.query(MESSAGES_ITEMS, new String[] { COLUMN_USER_ID, COLUMN_ID }, selection, null, null, null, null, null);
        if(cursor != null){
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
            	int userId = cursor.getInt(0);
            	Long messageId = cursor.getLong(1);
            	connService.addNotification(userId, messageId);
                cursor.moveToNext();
            }
            cursor.close();
            return notificationsList;
        }else{
        	return notificationsList;
        }
	}
	
}
