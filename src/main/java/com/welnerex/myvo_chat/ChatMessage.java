/*
 * Holds one chat entry of any kind (text, image, voice, video, status row or block notice) with
 * its file path, thumbnail, millisecond timestamp and delivery flag. The type constant decides
 * which fields matter: status rows also carry status_type, and media messages carry filePath and a
 * thumbnail filled by getThumbnail. Constructors that take no time stamp the current clock, and
 * the shared formatters render that value, as with the HH:mm on each row.
 */
package com.welnerex.myvo_chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ChatMessage {
	
	/**
	 * Image thumbnails are scaled and center-cropped to 256x256 pixels.
	 */
	final static int THUMBSIZE = 256;
	
	/**
	 * sdf renders date plus hours and minutes, dateFormat the date only, and timeFormat 24-hour
	 * hours and minutes.
	 */
	public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
	
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	
	public static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
	
	/**
	 * Values for type; ChatAdapter picks a row layout from them.
	 */
	final static int type_message 		   = 0; 
	final static int type_image 		   = 1; 
	final static int type_voice 	   	   = 2;
	final static int type_video 	   	   = 3;
	final static int type_status 	   	   = 4;
	final static int type_blockUser	   	   = 5;
	final static int type_unBlockUser	   = 6;
	
	/**
	 * Values for status_type, which are read only when type is type_status.
	 */
	final static int status_downloadPrevMessages = 1;
	final static int status_dateSeparator 	     = 2;
	final static int status_newMessagesSeparator = 3;
	
	String  messageText;
	String  filePath;
	Bitmap 	        thumbnail;
	int type;
	int status_type;
	boolean isMine;
	/**
	 * Milliseconds since the epoch; getTime unboxes it, so a null time throws.
	 */
	Long time;
	int user_id;
	/**
	 * Boxed flag that starts false and is set true by ChatAdapter's background loader.
	 */
	Boolean thumbnail_downloaded = false;
	/**
	 * ChatAdapter shows the delivered mark when this is 1; constructors without a delivered
	 * argument leave it at 0.
	 */
	int delivered;
	long messageId;
	
	public ChatMessage(int type, String path, boolean isMine, int user_id) {
		this.type     	 = type;
		this.filePath 	 = path;
		this.isMine 	 = isMine;
		this.user_id     = user_id;
		// Decodes the thumbnail right away on the calling thread, so this constructor reads the
		// file.
		getThumbnail();
		this.time 	 	 = getCurrentTime();
		this.delivered   = 0;
	}
	
	public ChatMessage(int type, boolean isMine, int user_id, String message) {
		this.type     	 = type;
		this.isMine 	 = isMine;
		this.user_id     = user_id;
		this.messageText = message;
		this.time 	 	 = getCurrentTime();
		this.delivered   = 0;
	}
	
	public ChatMessage(String message, boolean isMine, int user_id, long messageId, int type, String filePathParam,
			Bitmap thumbnail, Long time, int delivered) {
		this.messageText  = message;
		this.user_id      = user_id;
		this.isMine       = isMine;
		this.type         = type;
		this.messageId     = messageId;
		this.filePath     = filePathParam;
		this.thumbnail    = thumbnail;
		this.time 		  = time;
		this.delivered    = delivered;
	}
	
	/**
	 * Builds a status row: type is fixed to type_status, and status_type selects which kind it is.
	 */
	public ChatMessage(boolean status, int status_type, String message, int user_id, boolean isMine) {
		this.type        = type_status;
		this.status_type = status_type;
		this.messageText = message;
		this.isMine      = isMine;
		this.user_id     = user_id;
		this.time 		 = getCurrentTime();
	}
	
	public ChatMessage(byte[] photo, boolean isMine, int user_id) {
		this.type     = type_image;
		this.isMine   = isMine;
		this.user_id  = user_id;
		this.time 	  = getCurrentTime();
		this.delivered   = 0;
	}
		
	/**
	 * Fills thumbnail only when the file exists and the type is image or video; otherwise it
	 * leaves the field as it was. Images are decoded at full size, then scaled and center-cropped
	 * to 256x256, while videos use the platform's MINI_KIND frame.
	 */
	public void getThumbnail() {
		if(this.filePath != null  && !this.filePath.isEmpty()) {
			File file = new File(this.filePath);
			if(file.exists()) {
				if(this.type == type_image) {
					Bitmap yourBitmap = BitmapFactory.decodeFile(this.filePath);
					this.thumbnail = ThumbnailUtils.extractThumbnail(yourBitmap, THUMBSIZE, THUMBSIZE);
				}  else if(this.type == type_video){
					this.thumbnail = ThumbnailUtils.createVideoThumbnail(this.filePath, MediaStore.Images.Thumbnails.MINI_KIND);
				}
			}   	
		}
	}
	
	public String getMessage() {
		return messageText;
	}

	public void setMessage(String message) {
		messageText = message;
	}

	public boolean isMine() {
		return isMine;
	}

	public void setMine(boolean isMine) {
		this.isMine = isMine;
	}
	
	public void setPath(String path) {
		this.filePath = path;
	}
	
	public void setIsPhoto(boolean isPhoto) {
		if(isPhoto) {
			this.type = type_image;
		}
	}

	/**
	 * Formats time with timeFormat, so a stamp at 14:05 local time gives 14:05.
	 */
	public String getTime() {
		Date date = new Date(time);
		return timeFormat.format(date);
	}
	
	public static Long getCurrentTime() {
		return Calendar.getInstance().getTimeInMillis();
	}
	
	/**
	 * Reads the whole file into an array of its length with one read call. It returns null when
	 * the file does not exist, and after a read error it returns the array as filled so far.
	 */
	public byte[] getMediaFile() {
		File file = new File(this.filePath);
		byte[] fileByte = null;
		if(file.exists()){
            fileByte = new byte[(int) file.length()];
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(file);
                fileInputStream.read(fileByte);
 
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
		}
		return fileByte;
	}
}
