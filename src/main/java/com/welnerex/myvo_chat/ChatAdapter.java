/*
 * Turns a list of ChatMessage objects into ListView rows and picks a layout for each message type:
 * image or video bubbles, text bubbles, voice clips with a seek bar, and status rows for loading
 * older messages, date and new-message separators and blocked notices. Thumbnails not yet loaded
 * are fetched by DownloadAsyncTask and set on the row's ImageView when ready. All voice rows share
 * one MediaPlayer, the last started play button and one UpdateSeekBarTime runnable posted on
 * durationHandler, so starting a clip resets the previous clip's button. Tapping an image or video
 * opens a fullscreen dialog that shows the image or plays the video.
 */
package com.welnerex.myvo_chat;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("ResourceAsColor")
public class ChatAdapter extends BaseAdapter {
	private ArrayList<ChatMessage> mMessages;
	private Context mContext;
	/**
	 * Shared by all voice rows. It is null until the first clip plays, and it is released and
	 * replaced on each new start.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Button of the clip most recently started; playStop and the completion listener switch this
	 * one back to the play icon.
	 */
	private  ImageView playerButton;
	private Handler durationHandler = new Handler();
	/**
	 * The runnable currently scheduled on durationHandler, kept so it can be removed when playback
	 * stops or completes.
	 */
	UpdateSeekBarTime timer;
	
	public ChatAdapter(Context context, ArrayList<ChatMessage> messages) {
		mContext = context;
		mMessages = messages;
	}

	@Override
	public int getCount() {
		return mMessages.size();
	}

	@Override
	public Object getItem(int position) {
		// An empty list yields null; any other position goes straight to the list.
		return mMessages.size() > 0 ? mMessages.get(position) : null;
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}
	
    /**
     * getView creates a fresh holder and inflates a new row on every call, so convertView is not
     * reused.
     */
    private static class ViewHolder {
        EmojiconTextView message;
        ImageView photo;
        LinearLayout audio;
    }
    
    /**
     * Decodes at half width and height (inSampleSize 2). A 2000x1000 photo becomes 1000x500, a
     * quarter of the pixels, and in ARGB_8888 at 4 bytes per pixel that is about 2 MB.
     */
    public static Bitmap getImage(byte[] image) {
    	BitmapFactory.Options config = new BitmapFactory.Options();
    	config.inPreferredConfig = Bitmap.Config.ARGB_8888;
    	config.inSampleSize = 2;
        return BitmapFactory.decodeByteArray(image, 0, image.length, config);
     }

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		final ChatMessage message = (ChatMessage) getItem(position);
		ViewHolder holder;
		final LinearLayout info;
		// Image and video share one layout; a video only adds the visible play icon over the
		// thumbnail.
		if (message.type == ChatMessage.type_image || message.type == ChatMessage.type_video) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.img_row, parent, false);
			holder.photo = (ImageView) convertView.findViewById(R.id.imgView);
			final RelativeLayout img_row = (RelativeLayout) convertView.findViewById(R.id.img_row);
			convertView.setTag(holder);
			if (message.type == ChatMessage.type_video) {
				ImageView play_icon = (ImageView) convertView.findViewById(R.id.play_icon);
				play_icon.setVisibility(View.VISIBLE);
			}
			// Shows whatever thumbnail is already held, possibly null, then loads it off the UI
			// thread if it was never loaded.
			holder.photo.setImageBitmap(message.thumbnail);
			if(message.thumbnail_downloaded == false) {
				new DownloadAsyncTask(holder).execute(message);
			}
			OnClickListener photoClick = new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	// A message without a file path ignores the tap.
		        	if(message.filePath != null) {
		        		File file = new File(message.filePath);
			        	if(file.exists()){
							final Dialog nagDialog = new Dialog(mContext,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
					         nagDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					         if (message.type == ChatMessage.type_image) {
							    // The whole file is read into memory and then decoded at half
							    // scale.
							    final Bitmap theImage = getImage(message.getMediaFile());
						        nagDialog.setContentView(R.layout.img_fullscreen);
							    ImageView ivPreview  = (ImageView) nagDialog.findViewById(R.id.iv_preview_image);
						        ivPreview.setImageBitmap(theImage);
						        ivPreview.setOnClickListener(new OnClickListener()  {
					                @Override
					                public void onClick(View v)
					                {
					                    // The bitmap is recycled only after the dialog is
					                    // dismissed, so it is no longer being drawn.
					                    nagDialog.dismiss();
					                    if (theImage != null)
					                        theImage.recycle();
					                }
					           });
					         } else {
					        	nagDialog.setContentView(R.layout.video_fullscreen);
					        	final VideoView videoView = (VideoView) nagDialog.findViewById(R.id.videoView);
					        	videoView.setVideoPath(message.filePath);
					        	// Seeking 10 ms in shows a frame instead of a blank view before
					        	// playback; on completion the video returns here and the play
					        	// button shows again.
					        	videoView.seekTo(10);
					        	final ImageView button_play = (ImageView) nagDialog.findViewById(R.id.button_play);
					        	button_play.setOnClickListener(new View.OnClickListener() {
                					@Override
					                public void onClick(View v) {
					                	button_play.clearAnimation();
					                	button_play.setVisibility(View.INVISIBLE);
					                    videoView.start();
					                }
					            });
					        	videoView.setOnCompletionListener(new OnCompletionListener() {
	           
					                @Override
					                public void onCompletion(MediaPlayer mp) {
					                	button_play.setVisibility(View.VISIBLE);
					                	videoView.seekTo(10);
					                }

					            });
					         }
					         nagDialog.show();
			        	} else {
	        				// A missing file gets an alert; the positive button's listener is
	        				// empty, so tapping it only closes the alert.
	        				AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
	        				adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	    						@Override
	    						public void onClick(DialogInterface dialog, int which) {
	    						}
	    					});
	        				adb.setMessage(mContext.getString(R.string.fileNotFound));
	        				adb.show();
			        	}
		        	}
		        }
			};
			holder.photo.setOnClickListener(photoClick);
			LayoutParams lp = (LayoutParams) img_row.getLayoutParams();
			// Your own messages use the right-hand bubble and align right; other people's align
			// left.
			if (message.isMine) {
				holder.photo.setBackgroundResource(R.drawable.message_right);
				lp.gravity = Gravity.RIGHT;
			} else {
				holder.photo.setBackgroundResource(R.drawable.message_left);
				lp.gravity = Gravity.LEFT;
			}
			img_row.setLayoutParams(lp);
		} else if (message.type == ChatMessage.type_message) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.sms_row, parent, false);
			holder.message = (EmojiconTextView) convertView.findViewById(R.id.message_text);
			convertView.setTag(holder);
			holder.message.setText(message.getMessage());
			LayoutParams lp = (LayoutParams) holder.message.getLayoutParams();
			if (message.isMine) {
				holder.message.setBackgroundResource(R.drawable.message_right);
				lp.gravity = Gravity.RIGHT;
				// A 70 px margin on the opposite side keeps a bubble from spanning the full width.
				lp.leftMargin = 70;
				holder.message.setTextColor(ContextCompat.getColor(mContext, R.color.white));
			} else {
				holder.message.setBackgroundResource(R.drawable.message_left);
				holder.message.setTextColor(ContextCompat.getColor(mContext, R.color.textColor));
				lp.gravity = Gravity.LEFT;
				lp.rightMargin = 70;
			}
			holder.message.setLayoutParams(lp);
		} else if ((message.type == ChatMessage.type_status && message.status_type == ChatMessage.status_downloadPrevMessages) ){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.download_prev_messages_row, parent, false);
			LinearLayout downloadPrevMessages = (LinearLayout) convertView.findViewById(R.id.downloadPrevMessages);
			downloadPrevMessages.setOnClickListener(new View.OnClickListener() {
    					@Override
	                public void onClick(View v) {
    						// Removes this status row, refreshes the list and asks ChatActivity to
    						// load messages older than the time of whatever is now first.
    						// mMessages.get(0) needs at least one message left after the removal,
    						// and mContext must be a ChatActivity.
    						mMessages.remove(message);
    						notifyDataSetChanged();
    						ChatActivity activityClass = (ChatActivity) mContext;
    						activityClass.loadMessagesFromDatabase(mMessages.get(0).time);	
    					}
	            });
		} else if ((message.type == ChatMessage.type_status && message.status_type == ChatMessage.status_dateSeparator) ){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.date_separator_row, parent, false);
			TextView dateSeparatorText = (TextView) convertView.findViewById(R.id.dateSeparatorText);
			// Separator and blocked rows show messageText upper-cased in the device's default
			// locale.
			dateSeparatorText.setText(message.messageText.toUpperCase(Locale.getDefault()));
		} else if ((message.type == ChatMessage.type_status && message.status_type == ChatMessage.status_newMessagesSeparator) ){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.new_messages_separator_row, parent, false);
			TextView newMessagesSeparatorText = (TextView) convertView.findViewById(R.id.newMessagesSeparatorText);
			newMessagesSeparatorText.setText(message.messageText.toUpperCase(Locale.getDefault()));
		} else if (message.type == ChatMessage.type_blockUser) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.blocked_dialog_row, parent, false);
			TextView blockText = (TextView) convertView.findViewById(R.id.blockText);
			blockText.setText(message.messageText.toUpperCase(Locale.getDefault()));
		} else if (message.type == ChatMessage.type_voice) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.voice_row, parent, false);
			convertView.setTag(holder);
			holder.audio = (LinearLayout) convertView.findViewById(R.id.voice);
			// The bar's progress is what playStart reads to resume a stopped clip.
			final SeekBar seekbar = (SeekBar) convertView.findViewById(R.id.progress_bar);
			convertView.setTag(holder);
			LayoutParams lp = (LayoutParams) holder.audio.getLayoutParams();
			if (message.isMine) {
				holder.audio.setBackgroundResource(R.drawable.message_right);
				lp.gravity = Gravity.RIGHT;
				lp.leftMargin = 60;
				seekbar.setProgressDrawable(ContextCompat.getDrawable(mContext, R.drawable.seek_progress_right));
			} else {
				holder.audio.setBackgroundResource(R.drawable.message_left);
				lp.gravity = Gravity.LEFT;
				lp.rightMargin = 60;
				seekbar.setProgressDrawable(ContextCompat.getDrawable(mContext, R.drawable.seek_progress_left));
			}
			holder.audio.setLayoutParams(lp);
			final ImageView voice_play = (ImageView) convertView.findViewById(R.id.button_play);
			voice_play.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The row's own seek bar and button are passed so that playStart can resume
					// from the bar's position and toggle this button.
					playStart(message.filePath, seekbar, voice_play);
				}
			});
		}

		// Every type except status and blocked rows has an info bar with the time, so those
		// layouts must contain R.id.info and R.id.time.
		if (message.type != ChatMessage.type_status && message.type != ChatMessage.type_blockUser) {
			info = (LinearLayout) convertView.findViewById(R.id.info);
			LayoutParams lp_info = (LayoutParams) info.getLayoutParams();
			if (message.isMine) {
				lp_info.gravity = Gravity.RIGHT;
				lp_info.rightMargin = 15;
				ImageView delivered = (ImageView) convertView.findViewById(R.id.delivered);
				// The delivered mark appears only on your own messages and only when delivered
				// equals 1.
				if(message.delivered == 1) {
					delivered.setVisibility(View.VISIBLE);
				}
			} else {
				lp_info.gravity = Gravity.LEFT;
				lp_info.leftMargin = 17;
			}
			info.setLayoutParams(lp_info);
			TextView time = (TextView) convertView.findViewById(R.id.time);
			time.setText(message.getTime());
		}
		return convertView;
	}
	
    /**
     * Maps the playback position onto a 0-100 seek bar, where amoungToupdate is milliseconds per
     * percent. For a 5000 ms clip it is 50, so at 2500 ms the bar shows 50. The runnable reposts
     * itself every 20 ms until it is removed from durationHandler.
     */
    private class UpdateSeekBarTime implements Runnable {
        
    	int amoungToupdate;
    	SeekBar seekbar;

        public UpdateSeekBarTime(SeekBar seekbar, int amoungToupdate){
            this.amoungToupdate = amoungToupdate;
            this.seekbar = seekbar;
        }
        
        @Override
        public void run() {
        	   int timeElapsed = 0;
               // Get current position
               if (mediaPlayer.getCurrentPosition() > 0 && amoungToupdate > 0) {
                   timeElapsed = mediaPlayer.getCurrentPosition() / amoungToupdate;
               }
               // Integer division in amoungToupdate can push the quotient past 100 near the end.
               // For example, 5099 ms gives 50 per step, and 5099/50 = 101, so the value is
               // capped.
               if (timeElapsed > 100) {
               	timeElapsed = 100;
               }
               seekbar.setProgress(timeElapsed);
               // Repeat running every 20 ms
               durationHandler.postDelayed(this, 20);
        }
    }

	
	/**
	 * Computes the thumbnail in the background through ChatMessage.getThumbnail and marks the
	 * message so later getView calls skip reloading it. The result is set on the holder's
	 * ImageView on the UI thread, even when it is null.
	 */
	private class DownloadAsyncTask extends AsyncTask<ChatMessage, Void, Bitmap> {
		
		private ViewHolder holder;
		
        public DownloadAsyncTask(ViewHolder holder) {
        	this.holder = holder;
        }
		
		@Override
		protected Bitmap doInBackground(ChatMessage... params) {
			ChatMessage message = params[0];
			message.getThumbnail();	
			// Set even when getThumbnail produced nothing, so a failed load is not retried.
			message.thumbnail_downloaded = true;
			return message.thumbnail;
		}
		
        @Override
        protected void onPostExecute(Bitmap theThumbnail) {
        	if(this.holder.photo != null) {
        		this.holder.photo.setImageBitmap(theThumbnail);
        	}
        }
	}
	
	/**
	 * If a clip is playing, it is stopped, which pauses it when its own button was tapped; for
	 * another row's button this method is called again. The stopped player no longer reports
	 * playing, so the second call takes the else branch.
	 */
	public void playStart(String filePath, SeekBar seekbar, ImageView button) {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			playStop();
			if (playerButton != button) {
				playStart(filePath, seekbar, button);
			}
		} else {
			try {
				// Any stopped player is released before a new one is created, so only one
				// MediaPlayer exists at a time.
				releasePlayer();
				mediaPlayer = new MediaPlayer();
				playerButton = button;
				playerButton.setImageResource(R.drawable.message_pause);
				// When a clip ends, the timer is removed, the bar resets to 0 and the button shows
				// play, so the next tap starts from the beginning.
				mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						
						durationHandler.removeCallbacks(timer);
						seekbar.setProgress(0);
						playerButton.setImageResource(R.drawable.message_play);
					}
				});
				mediaPlayer.setDataSource(filePath);
				mediaPlayer.prepare();
				int duration = mediaPlayer.getDuration();
				// Milliseconds per percent of the bar; a duration of 5000 gives 50.
				int amoungToupdate = duration / 100;
				// A bar left at a nonzero position by a stop resumes from there: progress 40 at 50
				// ms per step seeks to 2000 ms.
				if (seekbar.getProgress() > 0) {
					int startFrom = seekbar.getProgress() * amoungToupdate;
					mediaPlayer.seekTo(startFrom);
				}
				// A new runnable is stored in timer so that playStop and the completion listener
				// remove this one from durationHandler.
				timer = new UpdateSeekBarTime(seekbar, amoungToupdate);
				mediaPlayer.setOnPreparedListener(new OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						mp.start();
						durationHandler.postDelayed(timer, 20);
					}
				});
			} catch (Exception e) {
				// Errors from setDataSource or prepare are printed, and the row shows play again.
				e.printStackTrace();
				playerButton.setImageResource(R.drawable.message_play);
			}
		}
	}
	

	/**
	 * Stops the shared player, shows the play icon on the last started button and cancels the seek
	 * bar updates. The bar keeps its position for playStart to resume from, and the player is
	 * released on the next playStart.
	 */
	public void playStop() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			playerButton.setImageResource(R.drawable.message_play);
			durationHandler.removeCallbacks(timer);
		}
	}

	/**
	 * Frees the player's native resources, and mediaPlayer becomes null so that playStop and
	 * playStart see no active player.
	 */
	private void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}
