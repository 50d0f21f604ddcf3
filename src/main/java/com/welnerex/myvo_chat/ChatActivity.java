/*
 * Runs a one-to-one chat screen for a single contact, whose id, name, unread count, block state
 * and avatar come from the launching intent. Stored messages are loaded on a background task into
 * the messages list that the ChatAdapter shows. New outgoing text, voice, image, video and block
 * notices are appended to that list, saved to the database and then passed by id to the shared
 * service for sending. Incoming messages, delivery receipts, presence, block changes and voice
 * replies arrive as local broadcasts on one receiver, registered in onCreate and removed in
 * onDestroy. onResume starts a ten-second presence poll and marks this chat active, and onPause
 * stops the poll, reports the last message id and marks the conversation read; pickers, the
 * camera, a video recorder and an image cropper all report back through onActivityResult, keyed by
 * the request-code constants.
 */
package com.welnerex.myvo_chat;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import eu.janmuller.android.simplecropimage.CropImage;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Also serves as the listener of the attach-choice dialog, which reports the chosen source to
 * onFinishEditDialog.
 */
public class ChatActivity extends AppCompatActivity implements
		AddChoice.EditNameDialogListener {

	/**
	 * Request codes passed to startActivityForResult; onActivityResult dispatches on them, so each
	 * must stay distinct.
	 */
	private static final int PICK_PHOTO_FROM_GALLARY = 1;
	private static final int PICK_PHOTO_FROM_CAMERA = 2;
	private static final int PICK_VIDEO_FROM_CAMERA = 3;
	private static final int REQUEST_CODE_CROP_IMAGE = 4;
	/**
	 * Size cap in bytes for videos picked from the gallery: 3072000 bytes is 3000 KiB. Images
	 * picked from the gallery are not checked against it.
	 */
	static final int max_file_size = 3072000;
	/**
	 * Path of the camera output file, set by createImageFile and restored from the saved state;
	 * the camera branch launches only when it is non-null.
	 */
	private String mCurrentPhotoPath;

	private File mCurrentPhotoFile = null;
	/**
	 * Also the length of voice_record_timer, whose progress arithmetic assumes 50 ms ticks over
	 * this span.
	 */
	public static int max_voice_message_duration = 10*1000;// in milliseconds
	public EmojiconEditText emojiconEditText;
	RelativeLayout inputPannel;
	ImageView sendBtn;
	ImageView emojiButton;
	SlideButton slideButton;
	Dialog voice_record_dialog;
	CountDownTimer voice_record_timer;
	ProgressBar progressbar;
	LinearLayout garbage_line;
	/**
	 * Holds the most recently built outgoing media or voice message and is reassigned on every
	 * such send.
	 */
	ChatMessage newMessage;
	private int user_id;
	private String user_name;
	private DatabaseHelper mDatabaseHelper;
	public  ListView myList;
	public ChatAdapter adapter;
	/**
	 * Backing list shared with adapter: index 0 is the top of the chat and the end is the newest
	 * entry. Every structural change to it is followed by adapter.notifyDataSetChanged on the main
	 * thread.
	 */
	private ArrayList<ChatMessage> messages;
	TextView statusText; 
	/**
	 * Compared against the UsersItem block constants; any value other than unblocked hides the
	 * input panel.
	 */
	private int userBlockStatus;
	/**
	 * Final location of this contact's avatar; after cropping, the cropped copy from
	 * tempAvatarPath is written over it.
	 */
	private String avatarPath;
	private String tempAvatarPath;
	/**
	 * Menu item id of the set-avatar entry, equal to the number of standard context menu entries;
	 * written in onCreateContextMenu and read in onContextItemSelected.
	 */
	private int avatarMenuIndex;
	/**
	 * Number of unread inbound messages, used to place the new-messages separator; reset to zero
	 * once that separator is removed.
	 */
	private int unreadedMessages;
	Bitmap bitmap;
	ByteArrayOutputStream baos;
	Bitmap newbitmap;
	/**
	 * Target path of the current voice recording; null when the recorder failed to start, in which
	 * case no message is created on stop.
	 */
	String audioFilePath;
	/**
	 * Created anew by each startGetUserInfo call and shut down in onPause.
	 */
	ScheduledExecutorService statusScheduler;
	/**
	 * Database id of the newest sent or received message in this chat; deleteMessage moves it back
	 * when that message is deleted.
	 */
	private long lastMessageId;

    /**
     * Target edge in pixels for the sample-size calculation of camera photos.
     */
    static final int imgSize = 1024;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
		    // Loads and initialises the AsyncTask class on the main thread before
		    // loadMessagesFromDatabase creates a task; any failure here is ignored.
		    Class.forName("android.os.AsyncTask");
		} catch(Throwable ignore) {		
		}


		setContentView(R.layout.activity_chat);

		// Missing extras fall back to 0 or null.
		user_id = getIntent().getIntExtra("user_id", 0);
		user_name = getIntent().getStringExtra("user_name");
		unreadedMessages = getIntent().getIntExtra("unreaded_Messages",0);
		userBlockStatus = getIntent().getIntExtra("user_block_status", 0);
		avatarPath = getIntent().getStringExtra("user_avatar_path");

		
		ActionBar actionBar = getSupportActionBar();
		// Replaces the standard title with the custom action_bar layout; zero content insets let
		// that layout reach the toolbar's left edge.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.action_bar);
		Toolbar parent =(Toolbar) actionBar.getCustomView().getParent();
		parent.setContentInsetsAbsolute(0,0);
		
		TextView textViewTitle = (TextView) findViewById(R.id.title);
		  textViewTitle.setText(user_name);
		  statusText = (TextView) findViewById(R.id.title_small);
		  
		  
		  RelativeLayout actionBarLayout = (RelativeLayout) findViewById(R.id.action_bar_layout);
		  // Tapping anywhere on the custom bar closes the chat.
		  actionBarLayout.setOnClickListener(new View.OnClickListener() {
	          @Override
	          public void onClick(View v) {
	              ChatActivity.this.finish();
	          }
	      });
		  
		  mDatabaseHelper = new DatabaseHelper(this);
		
		messages =  new ArrayList<ChatMessage>();
		
		// Only an explicit path loads an avatar; otherwise the layout's default image stays.
		if(avatarPath!=null){
			addUserAvatar(avatarPath);
		}

		adapter = new ChatAdapter(this, messages);

        myList = (ListView) findViewById(R.id.listMessages);
        // registerForContextMenu makes a long press on a row call onCreateContextMenu.
        myList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        registerForContextMenu(myList);

        // One receiver handles all five actions and dispatches on the action string. It is
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
        		   new IntentFilter(PacketDecoder.INTENT_NEW_INC_MESSAGE));

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
        		   new IntentFilter(PacketDecoder.INTENT_MESSAGE_DELIVERED));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
        		   new IntentFilter(PacketDecoder.INTENT_SET_USER_STATUS));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
        		   new IntentFilter(PacketDecoder.INTENT_INC_BLOCK_USER));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
        		   new IntentFilter(PacketDecoder.INTENT_GET_USER_VOICE));

        // A start time of zero loads from the beginning of the history, and the zero also tells
        // onPostExecute to jump to the first unread message rather than to the loaded batch.
        loadMessagesFromDatabase(0);
        

        
        emojiconEditText = (EmojiconEditText) findViewById(R.id.emojicon_edit_text);

		// Give the topmost view of your activity layout hierarchy. This will be
		// used to measure soft keyboard height
		final View rootView = findViewById(R.id.root_view);
		emojiButton = (ImageView) findViewById(R.id.emoji_btn);
		// popup is final so that the listeners below can show and dismiss it.
		final EmojiconsPopup popup = new EmojiconsPopup(rootView, this);

		// Will automatically set size according to the soft keyboard size
		popup.setSizeForSoftKeyboard();

		// If the emoji popup is dismissed, change emojiButton to smiley icon
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				changeEmojiKeyboardIcon(emojiButton, R.drawable.btn_smile);
			}
		});

		// If the text keyboard closes, also dismiss the emoji popup
		popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {

			@Override
			public void onKeyboardOpen(int keyBoardHeight) {
			}

			@Override
			public void onKeyboardClose() {
				if (popup.isShowing())
					popup.dismiss();
			}
		});

		// On emoji clicked, add it to edittext
		popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

			@Override
			public void onEmojiconClicked(Emojicon emojicon) {
				emojiconEditText.append(emojicon.getEmoji());
			}
		});

		// On backspace clicked, emulate the KEYCODE_DEL key event
		popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

			@Override
			public void onEmojiconBackspaceClicked(View v) {
				// Builds a key-down event for KEYCODE_DEL, so the edit text handles it like a
				// press of the backspace key; no key-up event is sent.
				KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0,
						0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
				emojiconEditText.dispatchKeyEvent(event);
			}
		});

		// To toggle between text keyboard and emoji keyboard keyboard(Popup)
		emojiButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// If popup is not showing => emoji keyboard is not visible,
				// we need to show it
				if (!popup.isShowing()) {

					// If keyboard is visible, simply show the emoji popup
					if (popup.isKeyBoardOpen()) {
						popup.showAtBottom();
						changeEmojiKeyboardIcon(emojiButton,
								R.drawable.ic_action_keyboard);
					}

					// else, open the text keyboard first and immediately after
					// that show the emoji popup
					else {
						emojiconEditText.setFocusableInTouchMode(true);
						emojiconEditText.requestFocus();
						popup.showAtBottomPending();
						final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.showSoftInput(emojiconEditText,
								InputMethodManager.SHOW_IMPLICIT);
						changeEmojiKeyboardIcon(emojiButton,
								R.drawable.ic_action_keyboard);
					}
				}

				// If popup is showing, simply dismiss it to show the undelying
				// text keyboard
				else {
					popup.dismiss();
				}
			}
		});

		emojiconEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable txt) {
				// Keeps exactly one of the send button and the voice slider visible: an empty
				// field shows the slider and any text shows the send button.
				if (txt.length() == 0){
					setBtnVoice();
				}else{
					setBtnSMS();
				}
			}
		});


		sendBtn = (ImageView) findViewById(R.id.sendBTN);
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Whitespace-only input is not sent, but the field is still cleared, and through
				// the text watcher this brings the voice slider back.
				String newMessage = emojiconEditText.getText().toString().trim();
				if (newMessage.length() > 0){
					sendText(newMessage);
				}
				emojiconEditText.setText("");
			}
		});
		
		slideButton = (SlideButton) findViewById(R.id.slideButton);
		  slideButton.setSlideButtonListener(new SlideButtonListener()
		 	{
		 		@Override
				public void handleSlide(int action)
		 		{
		 			// ACTION_STOP_RECORD stops and sends the recording, ACTION_DELETE_RECORD
		 			// discards it, and ACTION_SHORT_PRESS only shows a hint toast.
		 			switch(action)
		 			{
		 				case SlideButton.ACTION_START_RECORD: startRecord(); break;
		 				case SlideButton.ACTION_STOP_RECORD: stopRecord(true); break;
		 				case SlideButton.ACTION_DELETE_RECORD: deleteRecord(); break;
		 				case SlideButton.ACTION_SHORT_PRESS: shortPressAlert(); break;
		 			}
		 		}
		 	});
		  
		setBtnVoice();
		  
		  
		// The dialog shows recording progress. It is not cancelable, so it closes only through
		// stopRecord, the timer's onFinish or onDestroy.
		voice_record_dialog = new Dialog(this);
		voice_record_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		voice_record_dialog.setContentView(R.layout.progress_bar);
		voice_record_dialog.getWindow().setBackgroundDrawable(
		        new ColorDrawable(Color.TRANSPARENT));
		voice_record_dialog.setCancelable(false);
		
		progressbar = (ProgressBar) voice_record_dialog.findViewById(R.id.progressBar);
		
		// Ticks every 50 ms over max_voice_message_duration.
		voice_record_timer = new CountDownTimer(max_voice_message_duration, 50) {

		     public void onTick(long millisUntilFinished) {
		    	 // 200 is 10000 / 50, so progress starts at 0 and rises by one per tick; with 4000
		    	 // ms left it is 200 - 80 = 120. The cast binds before the division, which gives
		    	 // the same integer result here.
		    	 progressbar.setProgress( 200 - (int) millisUntilFinished / 50);
		     }

		     public void onFinish() {
			      if(voice_record_dialog.isShowing()){
			    	  voice_record_dialog.cancel();
			      }
			      // The recorder stops at the maximum duration; the release still sends the message.
			      MyAccountActivity.recordStop();
		     }
		  };
		  
	    garbage_line = (LinearLayout) voice_record_dialog.findViewById(R.id.garbage_line);
	    // The bin line inside the dialog is visible for every recording.
	    garbage_line.setVisibility(View.VISIBLE);


		inputPannel = (RelativeLayout) findViewById(R.id.inputPannel);
		
		// Any block status but unblocked hides the input panel.
		if(userBlockStatus != UsersItem.unblocked){
			hideInputPannel();
		}
	}
	
	/**
	 * Polls the contact's presence at once and then every 10 seconds on a background thread,
	 * skipping any run while the service is not running. Each call creates a fresh executor, so it
	 * must be balanced by the shutdown in onPause.
	 */
	private void startGetUserInfo(){
		statusScheduler = Executors.newSingleThreadScheduledExecutor();
		statusScheduler.scheduleAtFixedRate (new Runnable() {
			public void run() {
				if(MainActivity.myService != null){
					MainActivity.myService.getStatusFromServer(user_id);
				}
			}
		}, 0, 10, TimeUnit.SECONDS);
	}

    
	/**
	 * Reads the stored messages on a worker thread and merges them on the main thread in
	 * onPostExecute. Each returned item is inserted at index 0, so the final order is the reverse
	 * of the order the query returns, placed above whatever the list already holds.
	 */
	public void loadMessagesFromDatabase(final long startFromTime){
		 
		AsyncTask<String, Integer, List<ChatMessage>> loader = new AsyncTask<String, Integer, List<ChatMessage>>(){

				// Task-local state: the row to scroll to and the number of inbound undelivered
				// messages seen so far.
				ChatMessage startItem = null;
				int countUnreadedMessages = 0;
				
		        @Override
		        protected List<ChatMessage> doInBackground(String ... args){
		            return mDatabaseHelper.getAllMessages(user_id, startFromTime);
		        }

		        @Override
		        protected void onPostExecute(List<ChatMessage> items){
		        	
		    		// Added before the loop and pushed down by every inserted item, so the block
		    		// notice ends up below all loaded messages; changeUserBlockStatus removes it
		    		// only when it is the last entry.
		    		if(userBlockStatus != UsersItem.unblocked){		
		    			messages.add(0, new ChatMessage(ChatMessage.type_blockUser, true, user_id, getResources().getString(R.string.dialog_blocked)));
		    			adapter.notifyDataSetChanged();
		    		}
		            
					for(ChatMessage item:items){				    			
						messages.add(0, item);	
						
						// Inbound messages with delivered == 0 count as unread. When the count
						// reaches unreadedMessages, a separator goes in at index 0, directly above
						// that message, and later items are inserted above the separator. Example:
						// with unreadedMessages = 2, the second such item gets the separator just
						// above it.
						if((item.delivered == 0) & item.isMine == false){
							startItem = item;
							countUnreadedMessages++;
							if(countUnreadedMessages == unreadedMessages){
								String newMessagesSeparatorText;
								if(unreadedMessages == 1){
									// Singular label for exactly one unread message, plural label
									// otherwise.
									newMessagesSeparatorText = unreadedMessages +" "+ getResources().getString(R.string.new_message);
								}else{
									newMessagesSeparatorText = unreadedMessages +" "+ getResources().getString(R.string.new_messages);
								}
								ChatMessage newMessagesSeparator = new ChatMessage(true, ChatMessage.status_newMessagesSeparator, newMessagesSeparatorText, user_id, true);
								startItem = newMessagesSeparator;
								messages.add(0, newMessagesSeparator);
							}
						}
						adapter.notifyDataSetChanged();
					}
					if(items.size() > 0){
						// On the first load the list jumps to the separator, or to the last
						// counted unread message if the count never reached unreadedMessages.
						// Otherwise it jumps to items.get(0), which ends up as the lowest row of
						// this batch.
						if(startFromTime == 0 && startItem != null){
							if(startItem != null){//установка на первое непрочитаное сообщение
								myList.setSelection(messages.indexOf(startItem)); 
							}
						}else{
							myList.setSelection(messages.indexOf(items.get(0))); 
						}	
					}
		        }
		      };
            loader.execute();

	}
	
	  private void lockOrientation(){
			// Pins the current orientation so that a rotation cannot recreate the activity while
			// the recorder and its dialog are running; any orientation other than portrait is
			// pinned as landscape.
			if (super.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			    super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
			    super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
	  }

	  private void unlockOrientation(){
		  // Returns orientation control to the system once recording ends.
		  super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	  }
	  
	  /**
	   * Hides the text field and emoji button so that only the slider stays visible, then starts
	   * the recorder on a new timestamped path.
	   */
	  private void startRecord(){
		  hideTextPanel();
		  hideKeyboard();
		  
		  audioFilePath = getMediaFilePath(ChatMessage.type_voice);
		  // A recorder that fails to start leaves no voice message to send.
		  if(!MyAccountActivity.recordStart(audioFilePath)){
			  audioFilePath = null;
			  return;
		  }
		  
		  // The dialog and timer start only while the activity is not finishing; the orientation
		  // lock happens in either case.
		  if(!this.isFinishing()){
			  	voice_record_dialog.show();
			  	voice_record_timer.start();
		  }
		  lockOrientation();
	  }
	  
	  /**
	   * Undoes each step of startRecord whether or not a message is wanted. The message is built
	   * only when createMessage is true and the recorder actually started.
	   */
	  private void stopRecord(Boolean createMessage){
		  showTextPanel();
  		  MyAccountActivity.recordStop();
  		  voice_record_timer.cancel();	  
  		  voice_record_dialog.dismiss();
  		  unlockOrientation();			  		
		  if(createMessage && audioFilePath != null)
		  {
			  newMessage = new ChatMessage(ChatMessage.type_voice, audioFilePath, true, user_id);
			  addOutMessage(newMessage);
		  }			  		
	  }
	  
	  /**
	   * Discards the recording: plays the trash sound, resets the slider to 0 and stops without
	   * creating a message.
	   */
	  private void deleteRecord(){
		  Log.d("DEBUG","deleteRecord ");
		  MainActivity.playSound(MainActivity.soundTrash);
		  slideButton.setProgress(0);
		  stopRecord(false);
	  }
	  
	  private void shortPressAlert(){
		  Toast.makeText (this, getResources().getString(R.string.recordPressHint), Toast.LENGTH_SHORT).show ();
	  }
	

	  private void hideTextPanel() {
			emojiconEditText.setVisibility(View.INVISIBLE);
			emojiButton.setVisibility(View.INVISIBLE);	
		}
	  private void showTextPanel() {
		    emojiconEditText.setVisibility(View.VISIBLE);
			emojiButton.setVisibility(View.VISIBLE);	
		}
	  
	public void setBtnVoice(){
		sendBtn.setVisibility(View.INVISIBLE);
		slideButton.setVisibility(View.VISIBLE);
	}
	
	public void setBtnSMS(){
		sendBtn.setVisibility(View.VISIBLE);
		slideButton.setVisibility(View.INVISIBLE);
	}
	
	private void changeEmojiKeyboardIcon(ImageView iconToBeChanged,
			int drawableResourceId) {
		iconToBeChanged.setImageResource(drawableResourceId);
	}

	/**
	 * Wraps the text as a type_message ChatMessage stamped with the current time and sends it
	 * through addOutMessage like every other outgoing message.
	 */
	public void sendText(String newMessage){
		addOutMessage(new ChatMessage(newMessage, true, user_id, 0, ChatMessage.type_message, null, null, ChatMessage.getCurrentTime(), 0));
	}
	  

		  /**
		   * Appends an outgoing message, stores it and sends it. The row must be saved first,
		   * because the service receives only the id that addMessage returns.
		   */
		  void addOutMessage(ChatMessage m){
			  hideKeyboard();
				
			  // A today separator is added when the newest entry falls on an earlier day than the
			  // new message, compared through DatabaseHelper.getDateFromTimestamp; with zero or
			  // one entry no separator is added.
			  if(messages.size() > 1){
					if(DatabaseHelper.getDateFromTimestamp(messages.get(messages.size()-1).time) < DatabaseHelper.getDateFromTimestamp(m.time)){
						messages.add(new ChatMessage(true, ChatMessage.status_dateSeparator, getResources().getString(R.string.today), user_id, true));
						adapter.notifyDataSetChanged();
					}
			  }	
				
			  if(m.type != ChatMessage.type_unBlockUser){// unblock messages are stored and sent but not shown
				  messages.add(m);
				  myList.setSelection(messages.size()); 
				  adapter.notifyDataSetChanged();
			  }
			  // Any new-messages separator is removed once the user sends.
			  deleteNewMessagesSeparator();
			  lastMessageId = mDatabaseHelper.addMessage(m); 

			  MainActivity.myService.sendMessage(lastMessageId);
			  
			  MainActivity.playSound(MainActivity.soundOutMessage);
		  }
		  
		  /**
		   * The receiver reads incoming messages back from the database before calling this, so
		   * only the list and the sound are handled here. The incoming sound plays only while
		   * Connection_service.sendNotificationNow is false.
		   */
		  void addIncMessage(ChatMessage m){
			  messages.add(m);	
			  myList.setSelection(messages.size()); 
			  adapter.notifyDataSetChanged();
			  if(unreadedMessages > 0){
				  deleteNewMessagesSeparator();
			  }

			  if (!Connection_service.sendNotificationNow)
			  {
				  MainActivity.playSound(MainActivity.soundIncMessage);
			  }

		  }
		  
		  /**
		   * Scans from the newest entry backwards and marks only the first match; an id not found
		   * in the list changes nothing.
		   */
		  void setDeliveredStatus(long message_id){
			  for(int i = messages.size(); i > 0; i--){
				  ChatMessage item = messages.get(i-1);
				  if(item.messageId == message_id){
					  item.delivered = 1;
					  adapter.notifyDataSetChanged();	
					  break;
				  }		  	  
			  }
		  }

			public void hideInputPannel() {
				inputPannel.setVisibility(View.INVISIBLE);
			}
			
			public void showInputPannel() {
				inputPannel.setVisibility(View.VISIBLE);
			}


			
			/**
			 * The system service is checked for null before use. HIDE_NOT_ALWAYS leaves a keyboard
			 * open if it was shown with SHOW_FORCED.
			 */
			public void hideKeyboard()
			{
					if (getSystemService(Context.INPUT_METHOD_SERVICE) != null){				
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						if (emojiconEditText.getWindowToken() != null) {
							// The window token is null while the field is not attached, and then
							// nothing is hidden.
							imm.hideSoftInputFromWindow(emojiconEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}
					}
			}

			
			 /**
			  * isOnline == 1 shows the online label; any other value shows the last-visit text
			  * built from lastVisitDate in milliseconds.
			  */
			 private void setUserStatus(int isOnline, long lastVisitDate){
				 
				 String statusMessage;
				 
				 if(isOnline == 1){
					 statusMessage = getResources().getString(R.string.online);
				 }else{
					 statusMessage = getStatusText(lastVisitDate);					 
				 }
				 statusText.setText(statusMessage);	
			 }
			 
			 /**
			  * "Today" and "yesterday" compare whole calendar days. Other dates show day and month,
			  * plus the year when it differs from now, followed by the time.
			  */
			 private String getStatusText(long lastVisitDate){
				 // The result joins the "was" label, a day phrase, the "at" label and the time
				 // formatted as kk:mm, separated by spaces; a visit today at 09:05 gives the was,
				 // today and at texts followed by 09:05.
				 String statusText = getResources().getString(R.string.was);
				 // Locale.US fixes the calendar's week rules, while the default time zone still
				 // applies.
				 Calendar statusTime = Calendar.getInstance(Locale.US);
				 statusTime.setTimeInMillis(lastVisitDate);
				 
				 Calendar now = Calendar.getInstance(Locale.US);
				 Calendar yesterday = Calendar.getInstance(Locale.US);
				 yesterday.add(Calendar.DATE, -1);
				 
				 if(DatabaseHelper.getDateFromTimestamp(now.getTimeInMillis()) == DatabaseHelper.getDateFromTimestamp(lastVisitDate)){
					 statusText += " "+ getResources().getString(R.string.today);
				 }else if(DatabaseHelper.getDateFromTimestamp(yesterday.getTimeInMillis()) == DatabaseHelper.getDateFromTimestamp(lastVisitDate)){
					 statusText += " "+ getString(R.string.yesterday);	
				 }else{
					 if(now.get(Calendar.YEAR) == statusTime.get(Calendar.YEAR)){
						 statusText += " "+ DateFormat.format("dd MMMM", statusTime).toString();
					 }else{
						 statusText += " "+ DateFormat.format("dd MMMM yyyy", statusTime).toString();	 
					 }
				}
				statusText += " " + getResources().getString(R.string.at)
						+ " " + DateFormat.format("kk:mm", statusTime).toString();

				return statusText;
			 }
			  
		    @Override
		    public boolean onCreateOptionsMenu(Menu menu) {
		        // Inflate the menu; this adds items to the action bar if it is present.
		        getMenuInflater().inflate(R.menu.chat_actions, menu);
		        return true;
		    }

		    
		    @Override
		    public boolean onPrepareOptionsMenu(Menu menu) {
		        // At most one of block and unblock is offered: unblock when this side blocked the
		        // contact, block when unblocked, and neither for any other status.
		        MenuItem block_item = menu.findItem(R.id.action_block_dialog);
		        MenuItem unblock_item = menu.findItem(R.id.action_unblock_dialog);
		        
		        if(userBlockStatus == UsersItem.blockedByMe){
		        	block_item.setVisible(false);
		        	unblock_item.setVisible(true);
		        }else if(userBlockStatus == UsersItem.unblocked){
		        	block_item.setVisible(true);
		        	unblock_item.setVisible(false);
		        }else{
		        	block_item.setVisible(false);
		        	unblock_item.setVisible(false);
		        }
		        return super.onPrepareOptionsMenu(menu);
		     }
		    
		    @Override
		    public boolean onOptionsItemSelected(MenuItem item) {
		        // Handle presses on the action bar items
		        switch (item.getItemId()) {
		        	case R.id.action_add:
		        		addChoice();
		        		return true;
		        	case R.id.action_play:
		        		getVoiceFile(user_id);
		        		return true;
		            case R.id.action_block_dialog:
		            	blockDialog();
		                return true;
		            case R.id.action_unblock_dialog:
		            	unBlockDialog();
		                return true;
		            // Settings is consumed without any action.
		            case R.id.action_settings:
		                return true;
		            default:
		                return super.onOptionsItemSelected(item);
		        }
		    }
		    
		    
		    
			/**
			 * Plays the contact's cached voice clip, named after the user id, when it exists.
			 * Otherwise it asks the service to fetch the clip, and the INTENT_GET_USER_VOICE
			 * branch of the receiver plays the same path when that broadcast comes in.
			 */
			private void getVoiceFile(int user_id){		
				File voiceFile = new File(MyAccountActivity.cacheFolder+"/"+user_id+".3gpp");
				if(voiceFile.exists()){
					SearchListAdapter.playStart(voiceFile.toString());
				}else{
					MainActivity.myService.getVoiceFromServer(user_id);
				}
			}
			
			
			
			/**
			 * Announces the new avatar path for this contact through LocalBroadcastManager, with
			 * the extras keyed "user_id" and "avatarPath".
			 */
			private void intent_setUserAvatar(String avatarPath){ 
				Intent intent = new Intent(PacketDecoder.INTENT_SET_USER_AVATAR);
				intent.putExtra("user_id",user_id);
				intent.putExtra("avatarPath",avatarPath);
			    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			}
			
			/**
			 * The key here is "userID", not the "user_id" of the avatar broadcast; receivers read
			 * these exact keys.
			 */
			private void intent_setBlockUser(int blockType){ 
				Intent intent = new Intent(PacketDecoder.INTENT_OUT_BLOCK_USER);
				intent.putExtra("userID",user_id);
				intent.putExtra("blockType",blockType);
			    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			}
			
			/**
			 * Updates the stored status and the input panel. On unblock, the block notice is
			 * removed only when it is the last entry of the list.
			 */
			private void changeUserBlockStatus(int status){
				userBlockStatus = status;
				if(userBlockStatus == UsersItem.unblocked){
					showInputPannel();
					if(messages.size() > 0 && messages.get(messages.size()-1).type == ChatMessage.type_blockUser){
						messages.remove(messages.size()-1);
						adapter.notifyDataSetChanged();
					}
				}else{
					hideInputPannel();
				}					
			}
			
			/**
			 * The UI state changes first, then the database and the broadcast; last comes a block
			 * notice sent as an outgoing message, which also appears in the list.
			 */
			public void blockDialog() {
				changeUserBlockStatus(1);
				mDatabaseHelper.setUserBlocked(user_id, userBlockStatus);
				intent_setBlockUser(userBlockStatus);
				addOutMessage(new ChatMessage(ChatMessage.type_blockUser, true, user_id, getResources().getString(R.string.dialog_blocked)));
				
			}
			/**
			 * Sends a type_unBlockUser message, which addOutMessage stores and sends but does not
			 * show.
			 */
			public void unBlockDialog() {
				changeUserBlockStatus(0);
				mDatabaseHelper.setUserBlocked(user_id, userBlockStatus);
				intent_setBlockUser(userBlockStatus);
				addOutMessage(new ChatMessage(ChatMessage.type_unBlockUser, true, user_id, null));
			}

			   // Add new message
			    public void addChoice() {
			        // The dialog reports the user's pick through onFinishEditDialog.
			        DialogFragment addChoiceScreen = new AddChoice();
			        addChoiceScreen.show(getSupportFragmentManager(), "Choice");
			    }
			    
				@Override
				public void onFinishEditDialog(String selected) {
					// Dispatches on the button constant chosen in the dialog; each launched
					// activity's result returns to onActivityResult under the matching request
					// code.
					switch (selected){
						case AddChoice.ButtonGallary:
							Intent intent = new Intent(Intent.ACTION_PICK);
							// Lets the picker offer both images and videos; onActivityResult sorts
							// them by file extension.
							intent.setType("image/*,video/*"); 
							startActivityForResult(intent, PICK_PHOTO_FROM_GALLARY);
							break;
						case AddChoice.ButtonCamera:
							Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// Launches only when some app can handle image capture.
							if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
								// Create the File where the photo should go
								try {
									mCurrentPhotoFile = createImageFile();
								} catch (IOException ex) {
									Log.d("DEBUG", "Error occurred while creating the File!!!");
								}
								// Continue only if the File was successfully created
								if (mCurrentPhotoPath != null) {
									// The camera writes the full-size photo into the file created
									// above, and onActivityResult later shrinks it and writes over
									// it.
									takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCurrentPhotoFile));
									startActivityForResult(takePictureIntent, PICK_PHOTO_FROM_CAMERA);
								}
							}
							break;
						case AddChoice.ButtonVideo:
							// The capture activity returns the recorded file path in the
							// "video_path" extra.
							Intent videoCapture = new Intent(this, VideoCapture.class);
							startActivityForResult(videoCapture,PICK_VIDEO_FROM_CAMERA);
							break;
					}
				}
				
				@Override
				protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
					super.onActivityResult(requestCode, resultCode, returnedIntent);
					// Cancelled or failed results are ignored.
					if(resultCode == RESULT_OK){  
						switch(requestCode) { 
							case PICK_PHOTO_FROM_GALLARY:
								// Resolves the content URI to a file path through MediaStore; a
								// null path shows the bad-file-type toast.
								Uri selectedImageUri = returnedIntent.getData();
								String selectedImagePath = getRealPathFromURI(selectedImageUri);
								
								if(selectedImagePath != null){
									File file = new File(selectedImagePath);
									long file_length = file.length();
									// The extension is everything after the last dot and is
									// compared case-sensitively: "clip.mp4" is sent if it is small
									// enough, while "photo.JPG" or a ".png" file is neither sent
									// nor reported.
									String file_ext = selectedImagePath.substring(selectedImagePath.lastIndexOf(".")+1);
								
									if(file_ext.equals("jpg")){
										newMessage = new ChatMessage(ChatMessage.type_image, selectedImagePath, true, user_id);
										addOutMessage(newMessage); 
									}else if(file_ext.equals("mp4")){
										// Example: a 2,500,000-byte video is sent, while a
										// 3,500,000-byte one shows the too-big toast.
										if(file_length <= max_file_size){
											newMessage = new ChatMessage(ChatMessage.type_video, selectedImagePath, true, user_id);
											addOutMessage(newMessage);
										}else{
											Toast.makeText (this, getResources().getString(R.string.toBigVideoFile), Toast.LENGTH_SHORT).show ();
										}
										
									}
								}else{
									Toast.makeText (this, getResources().getString(R.string.badFileType), Toast.LENGTH_SHORT).show ();
								} 
								break;
							case PICK_PHOTO_FROM_CAMERA:
								// Decodes in two passes: the first pass, with inJustDecodeBounds,
								// reads only the dimensions that calculateInSampleSize needs, and
								// the second decodes the scaled-down pixels.
								BitmapFactory.Options options = new BitmapFactory.Options();
								options.inJustDecodeBounds = true;
								Uri picUri = null;
								AssetFileDescriptor fileDescriptor = null;
								
								try {
									// Prefers the file handed to the camera and falls back to the
									// URI in the returned intent only when no file is recorded.
									if(mCurrentPhotoFile != null){
										fileDescriptor = getContentResolver().openAssetFileDescriptor(Uri.fromFile(mCurrentPhotoFile), "r");	
									}else{
										picUri = returnedIntent.getData();
							            if (picUri != null) {
							              fileDescriptor = getContentResolver().openAssetFileDescriptor(picUri, "r");	
							            }
									}
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}
								// Without a readable photo there is nothing to send.
								if(fileDescriptor == null){
									break;
								}
								BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
								options.inSampleSize = calculateInSampleSize(options, imgSize, imgSize);
					       	    options.inJustDecodeBounds = false;
					       	    // Example: a 4000 x 3000 photo gets inSampleSize 2 and decodes at
					       	    // 2000 x 1500.
					       	    bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
					       	    
								try {
							        fileDescriptor.close();
							        // The smaller bitmap is written as JPEG at quality 75 over the
							        // camera's file; then the message is sent and the file is
							        // passed to the media scanner. Any exception in this block
							        // skips the send without a message.
							        FileOutputStream fOut = new FileOutputStream(mCurrentPhotoFile);
							        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fOut);
							        fOut.flush();
							        fOut.close();
							        bitmap.recycle();
							        newMessage = new ChatMessage(ChatMessage.type_image, mCurrentPhotoPath, true, user_id);
									addOutMessage(newMessage); 
									scanFileInGallery(mCurrentPhotoPath, false, this);
							    } catch (Exception e){}
								break;
	
									
								case PICK_VIDEO_FROM_CAMERA:
									// The file is sent first and then indexed in the gallery.
									String video_path = returnedIntent.getStringExtra("video_path");
									newMessage = new ChatMessage(ChatMessage.type_video, video_path, true, user_id);
									addOutMessage(newMessage); 
									scanFileInGallery(video_path, false, this);
									Log.d("DEBUG","get video="+video_path); 
								break;

							case REQUEST_CODE_CROP_IMAGE:
								Log.d("DEBUG","REQUEST_CODE_CROP_IMAGE="); 
							    // Copies the cropped temp image over the avatar file; the avatar
							    // view, database entry and broadcast follow after the copy
							    // attempt.
							    try (InputStream fileInputStream = new FileInputStream(tempAvatarPath);
							    	FileOutputStream fileOutputStream = new FileOutputStream(avatarPath)) {
							    	copyStream(fileInputStream,fileOutputStream); 
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
									addUserAvatar(avatarPath);
									mDatabaseHelper.setUserAvatarPath(user_id, avatarPath);
									intent_setUserAvatar(avatarPath);
								break;
						}
					}    
				}
				
				/**
				 * Decodes the avatar at full size and shows it rounded in the action bar at 43 dp:
				 * density 2.0 gives 43 * 2.0 + 0.5 = 86.5, truncated to 86 px. The shared bitmap
				 * field is overwritten.
				 */
				private void addUserAvatar(String avatarPath){
					bitmap = BitmapFactory.decodeFile(avatarPath);
			    	ImageView avatarView = (ImageView) findViewById(R.id.avatar);
			    	
			    	ViewGroup.LayoutParams layoutParams = avatarView.getLayoutParams();
			    	float scale = getResources().getDisplayMetrics().density;
			    	int dpWidthInPx = (int) (43*scale +0.5f);
			    	layoutParams.width = dpWidthInPx;
			    	layoutParams.height = dpWidthInPx;
			    	
			    	avatarView.setLayoutParams(layoutParams);
					avatarView.setImageBitmap(UsersItemsListAdapter.getRoundedBitmap(bitmap));          
				}
				
				

		   	 /**
		   	  * createTempFile inserts a generated number between the "IMG_<timestamp>_" prefix and
		   	  * ".jpg", so two photos taken in the same second still get distinct names, and it
		   	  * creates the empty file in imageFolder. Sets mCurrentPhotoPath as a side effect.
		   	  */
		   	 private File createImageFile() throws IOException {
		   	     // Create an image file name
		   	     String imageFileName = getMediaFilePath(ChatMessage.type_image); 
		   	     File storageDir = MyAccountActivity.imageFolder;
		   	     File image = File.createTempFile(
		   	         imageFileName, /* prefix */
		   	         ".jpg",         /* suffix */
		   	         storageDir      /* directory */
		   	     );

		   	     mCurrentPhotoPath = image.getAbsolutePath();
		   	     Log.d("DEBUG","mCurrentPhotoPath="+mCurrentPhotoPath); 
		   	     return image;
		   	 }
		   	 
		   	/**
		   	 * For type_image only a file-name prefix is returned, for use by createTempFile; voice
		   	 * and video get full paths in their folders, and any other type gets an empty string.
		   	 * The timestamp has one-second resolution.
		   	 */
		   	public static String getMediaFilePath(int type){
				String filePath = "";
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
				switch(type){
				case ChatMessage.type_image: // file name prefix
					filePath = "IMG_" + timeStamp + "_"; 
					break;
				case ChatMessage.type_voice:
					filePath = MyAccountActivity.voiseFolder.toString() + File.separator + "AUD_" + timeStamp + ".3gpp";
					break;
				case ChatMessage.type_video:
					filePath = MyAccountActivity.videoFolder.toString() + File.separator + "VID_" + timeStamp + ".mp4";
					break;
				}
				return filePath;	
			}
		   	
		   	/**
		   	 * Makes the longer side equal to maxSize while keeping the aspect ratio, and passes
		   	 * the original size when both sides already fit. Example: 2000 x 1000 with maxSize
		   	 * 1024 has ratio 2 and becomes 1024 x 512; 1000 x 2000 becomes 512 x 1024; a square
		   	 * takes the else branch and becomes 1024 x 1024.
		   	 */
		   	public static Bitmap getResizedBitmap(Bitmap image, int maxSize) {
			    int width = image.getWidth();
			    int height = image.getHeight();

			    if (width > maxSize || height > maxSize) {
				    float bitmapRatio = (float)width / (float) height;
				    if (bitmapRatio > 1) {
				        width = maxSize;
				        height = (int) (width / bitmapRatio);
				    } else {
				        height = maxSize;
				        width = (int) (height * bitmapRatio);
				    }
			    }
			    return Bitmap.createScaledBitmap(image, width, height, true);
			}
		   	
			/**
			 * Example: 4000 x 3000 against 1024 gives halves 2000 and 1500; at factor 2, 1500 / 2
			 * = 750 is not above 1024, so the loop stops and returns 2. An image within the
			 * request on both sides keeps 1.
			 */
			public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
				// Raw height and width of image
				final int height = options.outHeight;
				final int width = options.outWidth;
				int inSampleSize = 1;

				if (height > reqHeight || width > reqWidth) {
					final int halfHeight = height / 2;
					final int halfWidth = width / 2;
					// Calculate the largest inSampleSize value that is a power of 2 and keeps both height and width larger than the
					// requested height and width.
					while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
						inSampleSize *= 2;
					}
				}
				return inSampleSize;

			}
		   	
		    /**
		     * Reads the MediaStore DATA column of the first row, and returns null when the query
		     * gives no cursor or no rows; the cursor is closed whenever one is returned.
		     */
		    public String getRealPathFromURI(Uri contentUri) {
		        String res = null;
		        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
		        if(cursor!=null){
		            if (cursor.moveToFirst()) {
		                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		                res = cursor.getString(column_index);
		            }
		            cursor.close();
		        }
		        return res;
		    }
		    
		  //List view context menu	   
		    @Override
		    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		      // Status rows get no menu at all. The standard entries take ids 0 to n-1 from the
		      // context_menu_chat array, and image rows add a set-avatar entry whose id is n,
		      // saved in avatarMenuIndex.
		      ListView list = (ListView) v;
		      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		      int position = info.position;
		      ChatMessage message = (ChatMessage) list.getItemAtPosition(position);
		      if(message.type != ChatMessage.type_status){
		          String[] menuItems = getResources().getStringArray(R.array.context_menu_chat);
			      for (int i = 0; i<menuItems.length; i++) {
			        menu.add(Menu.NONE, i, i, menuItems[i]);
			      }
			      avatarMenuIndex = menuItems.length;
			      if(message.type == ChatMessage.type_image){
			    	  menu.add(Menu.NONE, avatarMenuIndex, avatarMenuIndex, R.string.setAvatar);
			       }
		      }   
		    }
		    
		    @Override
		    public boolean onContextItemSelected(MenuItem item) {
		      // info.position indexes messages directly, matching the adapter's rows.
		      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		      final int position = info.position;
		      int menuItemIndex = item.getItemId();
		      
		      // Id 0 is delete; other standard ids fall through and are consumed without action.
		      if(menuItemIndex==0){
		    	final int messageType = messages.get(position).type; 
		        AlertDialog.Builder adb = new AlertDialog.Builder(this);
		        View checkBoxView = View.inflate(this, R.layout.alert_dialog_checkbox, null);
		        final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);

				// picture, video and voice messages can also delete their media file
				if(messageType == ChatMessage.type_image | messageType == ChatMessage.type_video | messageType == ChatMessage.type_voice){
			        adb.setView(checkBoxView);
				}
		        // For types that do not show the checkbox it stays unchecked, so deleteMessage
		        // keeps files for them.
		        adb.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {					
						deleteMessage(position, checkBox.isChecked());
					}
		        });
		        adb.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
				}
		        });
		        adb.setMessage(getString(R.string.deleteMessageDialog));
		        adb.show();	
		      }else if(menuItemIndex == avatarMenuIndex){
		    	  startCropImage(messages.get(position).filePath);
		      }
		      return true;
		    }
		    
		    
		    /**
		     * Only builds the two paths in incImageFolder, the per-contact "Avatar_<id>.jpg" and
		     * the shared "Avatar_tmp.jpg"; no file is created here.
		     */
		    private void createTempAvatarFile(int user_id) throws IOException {
		    	    String avatarFileName = "Avatar_"+user_id+".jpg";
		    	    String tempAvatarFileName = "Avatar_tmp.jpg";

		    	    File storageDir = MyAccountActivity.incImageFolder;
		    	    avatarPath = storageDir.toString() + File.separator + avatarFileName;
		    	    tempAvatarPath = storageDir.toString() + File.separator + tempAvatarFileName;
		    	} 
		    
			/**
			 * The cropper works on a copy in tempAvatarPath, so the chat image itself is left
			 * unchanged; onActivityResult then copies tempAvatarPath into avatarPath. A failed
			 * copy is only logged, and the cropper still starts. aspectX and aspectY of 2 ask for
			 * a square crop.
			 */
			private void startCropImage(String imagePath) {
				try {
					createTempAvatarFile(user_id);
					try (InputStream fileInputStream = new FileInputStream(imagePath);
							FileOutputStream fileOutputStream = new FileOutputStream(tempAvatarPath)) {
						copyStream(fileInputStream, fileOutputStream);
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				Intent intent = new Intent(this, CropImage.class);
				intent.putExtra("image-path", tempAvatarPath);
				intent.putExtra("scale", true);

				intent.putExtra("aspectX", 2);
				intent.putExtra("aspectY", 2);

				startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
			}
			
			/**
			 * Copies in chunks of at most 1024 bytes until read returns -1. Neither stream is
			 * closed here, so callers own them.
			 */
			public static void copyStream(InputStream input, OutputStream output) throws IOException {
				byte[] buffer = new byte[1024];
				int bytesRead;
				while ((bytesRead = input.read(buffer)) != -1) {
					output.write(buffer, 0, bytesRead);
				}
			}

			 /**
			  * When asked, and when the message has a file, the gallery entry is removed through
			  * scanFileInGallery and the file is deleted. If the deleted message is lastMessageId,
			  * the id moves to the previous entry when position > 1. The database row and then the
			  * list entry are removed.
			  */
			 public void deleteMessage(int position, boolean deleteMediaFiles){
		        
			        if(messages.get(position).filePath != null & deleteMediaFiles){
			        	String filePath = messages.get(position).filePath;
						File file = new File(filePath);
						scanFileInGallery(filePath, true, this);
				    	file.delete();
			        }
			        long mesID = messages.get(position).messageId;
			        if(mesID == lastMessageId){
			        	if(position > 1){
			        		lastMessageId = messages.get(position - 1).messageId;
			        	}
			        }
			        mDatabaseHelper.deleteMessage(mesID);
			        messages.remove(position);
			        adapter.notifyDataSetChanged();
			        
			}
			  /**
			   * The scan runs asynchronously. With isDelete, its callback deletes the media store
			   * row behind the returned URI; without it the file is only indexed. Errors from
			   * starting the scan are logged.
			   */
			  public static void scanFileInGallery(String path, final boolean isDelete, final Context context) {
					 try {
						 //scan added media files
						 MediaScannerConnection.scanFile(context, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
							 public void onScanCompleted(String path, Uri uri) {
								if(isDelete && uri!=null){
						             context.getApplicationContext().getContentResolver().delete(uri, null, null);
								}
							}
						 });
					 } catch (Exception e) {
						 e.printStackTrace();
					 }
			  }
					
					  /**
					   * Reports the last message id for this contact over a local broadcast with
					   * the keys "userID" and "lastMessageID".
					   */
					  private void intent_setLastMessageID(long lastMessageID){
							Intent intent = new Intent(PacketDecoder.INTENT_SET_LAST_MESSAGE_ID);
							intent.putExtra("userID",user_id);
							intent.putExtra("lastMessageID",lastMessageID);
							LocalBroadcastManager.getInstance(this).sendBroadcast(intent);    
					  }
					  
					  /**
					   * Removes only the newest separator, found by scanning from the end, and
					   * then resets unreadedMessages to zero; with no separator nothing changes.
					   */
					  private void deleteNewMessagesSeparator(){
						  if(messages.size() > 0){	
					    	  for(int i=messages.size()-1; i>=0; i--){
					    		    if(messages.get(i).status_type == ChatMessage.status_newMessagesSeparator){  	
					    			  	messages.remove(i);	
					    			  	adapter.notifyDataSetChanged();
										unreadedMessages = 0;
					    			  	break;
					    		    }	  		  	  
					    	 }
						}
					  }
					  
					  /**
					   * Counts inbound text messages from the end and inserts the separator at the
					   * index of the numUnreaded-th one, just above it. Example: with 3 unread and
					   * a tail of A in, B out, C in, D in, D counts 1, C 2 and A 3, so the
					   * separator lands above A. Only type_message rows count, and with too few of
					   * them no separator is added. The label uses unreadedMessages, not
					   * numUnreaded.
					   */
					  private void setNewMessagesSeparator(int numUnreaded){
						  for(int i=messages.size()-1; i>=0; i--){
			    			    if(((messages.get(i).type == ChatMessage.type_message) & (messages.get(i).isMine == false)) == true){	    			    	
			    			    	if(--numUnreaded == 0 ) {
										String newMessagesSeparatorText;
										if(unreadedMessages == 1){
											newMessagesSeparatorText = unreadedMessages +" "+getResources().getString(R.string.new_message);
										}else{
											newMessagesSeparatorText = unreadedMessages +" "+ getResources().getString(R.string.new_messages);
										}
			    			    		messages.add(i, new ChatMessage(true, ChatMessage.status_newMessagesSeparator, newMessagesSeparatorText, user_id, true));
			    			    		adapter.notifyDataSetChanged();
			    			    		break;  		
			    			    	}	    			    	  			    	 
			    			    }	  		  	  
			    		 }
					  }
		  

			/**
			 * Stores the new intent, so onResume reads its extras instead of those of the intent
			 * that created the activity.
			 */
			protected void onNewIntent(Intent intent) {
			    super.onNewIntent(intent);
			    setIntent(intent);		    
			}
		    
		    /**
		     * Re-reads the unread count and block state from the current intent each time the chat
		     * returns, and rebuilds the separator for the new count. The poll started here pairs
		     * with its shutdown in onPause. When the service is running, it gets
		     * setNotificateNow(false) and this user as the active chat, and onPause reverses both.
		     */
		    protected void onResume(){
			    super.onResume();  
				unreadedMessages = getIntent().getIntExtra("unreaded_Messages",0);
				userBlockStatus = getIntent().getIntExtra("user_block_status", 0);
				Log.d("DEBUG", "chat unReadedMessages="+unreadedMessages); 
				if(unreadedMessages > 0){
					deleteNewMessagesSeparator();
					setNewMessagesSeparator(unreadedMessages);
				}
				
				startGetUserInfo();
				if(MainActivity.myService!=null){
					MainActivity.myService.setNotificateNow(false);
					MainActivity.myService.setActiveChat(user_id);
				}

		    }
		    @Override
		    protected void onPause(){
		    	super.onPause();
				// Reports the id of the newest entry that is neither a status row nor a block
				// notice, then marks the conversation read in the database.
				if(messages.size() > 0){	
			    	 for(int i=messages.size()-1; i>=0; i--){
						if(((messages.get(i).type != ChatMessage.type_status) & (messages.get(i).type != ChatMessage.type_blockUser)) == true){
							long lastMessID = messages.get(i).messageId;
							intent_setLastMessageID(lastMessID);
							break;
						}
			    	 }
				}
		    	mDatabaseHelper.setReadedStatus(user_id);			
		    	hideKeyboard();
		    	
				// Stops the poll started in onResume, so no presence requests run while the chat
				// is paused.
				statusScheduler.shutdown();
				if(MainActivity.myService!=null){
					MainActivity.myService.setNotificateNow(true);		
					Connection_service.activeChatID = 0;
				}

		    }



			/**
			 * Keeps the camera target path across recreation, since onActivityResult needs it when
			 * the camera app returns.
			 */
			@Override
			protected void onSaveInstanceState(Bundle outState) {
				super.onSaveInstanceState(outState);
				if(mCurrentPhotoFile != null){	
				outState.putString("photoPath", mCurrentPhotoFile.getPath());
				}
			}
			

			@Override  
			protected void onRestoreInstanceState(Bundle savedInstanceState) {
				super.onRestoreInstanceState(savedInstanceState);
				// Restores both the file and its path, so the camera branch can decode the photo
				// and write over it.
				String path  = savedInstanceState.getString("photoPath");
				if (path != null) {
					mCurrentPhotoFile = new File(path);
					mCurrentPhotoPath = path;
				}	
			}	
				    		
			@Override
			public void onDestroy()  
			{
				super.onDestroy();
				// unregisterReceiver removes the receiver for all five actions at once.
				voice_record_dialog.dismiss();
				LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
			}
			
		   private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		        @Override
		        public void onReceive(Context context, Intent intent) {
		      	  // Message, status and block branches act only when the broadcast names this
		      	  // chat's contact; delivery receipts match by message id, and voice replies play
		      	  // whatever id they carry.
		      	  if (intent.getAction().equals(PacketDecoder.INTENT_NEW_INC_MESSAGE)) {
		  		      long message_id = intent.getLongExtra("message_id",0);
		  		      int from_id = intent.getIntExtra("from_id",0);
		  		      if(from_id == user_id){
		  		    	  // The incoming row is read back from the database by id, and its id
		  		    	  // becomes lastMessageId.
		  		    	  addIncMessage(mDatabaseHelper.getMessage(message_id));
				    	  lastMessageId = message_id;
		  		      }else{
		  		    	 Log.d("DEBUG","from_id= "+from_id); 
		  		    	 Log.d("DEBUG","user_id= "+user_id); 
		  		      }
		  		    } else if (intent.getAction().equals(PacketDecoder.INTENT_MESSAGE_DELIVERED)) {
		    		    long message_id = intent.getLongExtra("message_id",0);
		    		      setDeliveredStatus(message_id);

		    		} else if (intent.getAction().equals(PacketDecoder.INTENT_SET_USER_STATUS)) {
		    			// The id arrives as a long and is compared with the int user_id after
		    			// widening.
		    			long userID = intent.getLongExtra("user_id",0);
		    			int isOnline = intent.getIntExtra("isOnline",0);
		    			long lastVisitDate = intent.getLongExtra("lastVisitDate",0);
		    			if(userID == user_id){
		    				setUserStatus(isOnline, lastVisitDate);
		    			}
		    		} else if (intent.getAction().equals(PacketDecoder.INTENT_INC_BLOCK_USER)) {
		    			int userID = intent.getIntExtra("userID",0);
		    			int blockType = intent.getIntExtra("blockType",0);
		    			if(userID == user_id){
		    				changeUserBlockStatus(blockType);

		    				// A block from the other side also appends a block notice; an unblock
		    				// only restores the input panel and removes a trailing notice.
		    				if(blockType != UsersItem.unblocked){
		    					messages.add(new ChatMessage(ChatMessage.type_blockUser, true, user_id, getResources().getString(R.string.dialog_blocked)));
			    				adapter.notifyDataSetChanged();
		    				}
		    			}	
		    		}
		    		else if (intent.getAction().equals(PacketDecoder.INTENT_GET_USER_VOICE)){	 
		    			// This local user_id shadows the field and holds the id from the
		    			// broadcast, which names the cached clip.
		    			long user_id = intent.getLongExtra("user_id", 0);
		    			File voiceFile = new File(MyAccountActivity.cacheFolder+"/"+user_id+".3gpp");
						if(voiceFile.exists()){
							SearchListAdapter.playStart(voiceFile.toString());
						}else{
							Log.d("DEBUG","voice file not found= "+user_id);
						}
		    			
		    		} else {
		    		      Log.d("DEBUG", "chat BroadcastReceiver ");
		    		}  
		        }
		    };


}
