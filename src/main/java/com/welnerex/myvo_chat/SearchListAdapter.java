/*
 * Shows search results as list rows, each with a gender icon, a "name, age" title and a play
 * button that plays that user's voice clip. getView binds each row and installs the click handler.
 * The handler either plays a cached `.3gpp` file through `playStart` or asks the service to fetch
 * it while a spinner replaces the button. One static `MediaPlayer` and the static `playButtonNow`
 * and `progressNow` views are shared by every row and every adapter instance. They record which
 * row owns playback, so starting a new clip resets the previous row's visuals and releases the
 * previous player.
 */
package com.welnerex.myvo_chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;

public class SearchListAdapter extends ArrayAdapter<SearchListViewItem> {
	/**
	 * A single player is shared by all rows; releasePlayer runs before each new one is created, so
	 * at most one clip plays at a time.
	 */
	private static MediaPlayer mediaPlayer;
	/**
	 * playButtonNow and progressNow point at the row that last asked for playback; the click
	 * handler, getVoiceFile and the prepared/completion listeners all read or swap them.
	 */
	static ProgressBar progressNow;
	static ImageView playButtonNow;
	/**
	 * Rows come from this list, not from ArrayAdapter's own storage, because the super constructor
	 * gets no items; getCount and getItem must both read it.
	 */
	private List<SearchItem> mSearchItems;
	/**
	 * Icons are looked up by the item's sex value; a sex with no entry gives a null drawable and
	 * the row shows no icon.
	 */
	private Map<Integer, Drawable> mIconsMap;
	Context mContext;
	FragmentSearch fragmentSearch;

	public SearchListAdapter(Context context, List<SearchItem> items, Map<Integer, Drawable> icons, FragmentSearch fragment) {
		super(context, R.layout.search_listview_item);
		mSearchItems = items;
		mIconsMap = icons;
		mContext = context;
		fragmentSearch = fragment;
	}

	@Override
	public int getCount() {
		return mSearchItems.size();
	}
 
	@Override
	public SearchListViewItem getItem(int position) {
		SearchItem item = mSearchItems.get(position);
		int user_id = item.id;
		Log.d("DEBUG", "user_id= "+user_id);
		String name = item.name;
		int age = item.age;
		int sex = item.sex;

		String title = name + ", " + age;
		SearchListViewItem listViewItem = new SearchListViewItem(mIconsMap.get(sex), user_id, title, null);
		return listViewItem;
	}
 
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		SearchListViewItem listViewItem = getItem(position);
		SearchItem item = mSearchItems.get(position);
		final int user_id = item.id;
		ViewHolder viewHolder;
		// A fresh row is inflated only when there is no recycled view, and its child views are
		// cached in a ViewHolder tag for reuse.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.search_listview_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
			viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			viewHolder.tvDescription = (TextView) convertView.findViewById(R.id.tvDescription);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.ivIcon.setImageDrawable(listViewItem.icon);
		viewHolder.tvTitle.setText(listViewItem.title);
		viewHolder.tvDescription.setText(listViewItem.description);

		// These two views are looked up on every bind and the listener is reinstalled each time,
		// so a recycled row always plays the user at its current position.
		final ImageView playButton = (ImageView) convertView.findViewById(R.id.playButton);
		final ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.progress);

		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.d("DEBUG", "getVoiceFile user_id= "+ user_id);
				// Three cases: no row owns playback, so this row takes over and fetches; the
				// owning row is playing, so playback stops and, only if another row was tapped,
				// ownership moves there and it fetches (tapping the same row just stops); the
				// owner is idle, so its button and spinner are reset before this row takes over
				// and fetches.
				if(playButtonNow != null) {
					if(mediaPlayer != null && mediaPlayer.isPlaying()) {
						playStop();
						playButtonNow.setImageResource(R.drawable.btn_play);
						if(playButtonNow != playButton) {
							playButtonNow = playButton;
							progressNow = progress;
							getVoiceFile(user_id);
						}
					} else {
						playButtonNow.setVisibility(View.VISIBLE);
						progressNow.setVisibility(View.INVISIBLE);
						progressNow = progress;
						playButtonNow = playButton;
						getVoiceFile(user_id);
					}
				} else {
					playButtonNow = playButton;
					progressNow = progress;
					getVoiceFile(user_id);
				}
			}
		});

		return convertView;
	}

	public void getVoiceFile(int user_id) {
		// Clips are cached as `<cacheFolder>/<user_id>.3gpp`; a hit plays immediately.
		File voiceFile = new File(MyAccountActivity.cacheFolder + "/" + user_id + ".3gpp");
		if (voiceFile.exists()){
			Log.d("DEBUG", "voiceFile exist= " + voiceFile.toString());
			playStart(voiceFile.toString());
		} else {
			Log.d("DEBUG", "voiseFile not exist= " + voiceFile.toString());
			// On a miss the download is requested and the button is swapped for the spinner; they
			// swap back only when a later playStart reaches onPrepared.
			MainActivity.myService.getVoiceFromServer(user_id);
			playButtonNow.setVisibility(View.INVISIBLE);
			progressNow.setVisibility(View.VISIBLE);
		}
	}

   /**
    * Static, so it needs no adapter instance; it acts on whichever row playButtonNow currently
    * names.
    */
   public static void playStart(String fileName) {
      Log.d("DEBUG", "play file= " + fileName);
	   if(playButtonNow != null) {
		   // The stop icon is shown before preparing, so the button reads as stop while the clip
		   // loads.
		   playButtonNow.setImageResource(R.drawable.btn_stop);
	   }
      try {
         // Releasing first frees the previous clip's player before the shared field is
         // overwritten.
         releasePlayer();
		 mediaPlayer = new MediaPlayer();
         FileInputStream fis = new FileInputStream(fileName);
	     // The player is fed from the stream's file descriptor rather than from the path string.
	     mediaPlayer.setDataSource(fis.getFD());
	     mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	        @Override
	        public void onPrepared(MediaPlayer mp) {
	        	if(playButtonNow != null) {
	        		playButtonNow.setVisibility(View.VISIBLE);
	        	}
	        	if(progressNow !=  null) {
	        		progressNow.setVisibility(View.INVISIBLE);
	        	}
	        	// Playback begins only here, after async preparation, after the spinner is hidden
	        	// and the button shown again.
	        	mp.start();
	        }
	      });
		 mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
             @Override
             public void onCompletion(MediaPlayer arg0) {
				 if(playButtonNow != null) {
					 playButtonNow.setImageResource(R.drawable.btn_play);
				 }
             }
         });
		 // prepareAsync returns at once; onPrepared fires later on the player's callback.
		 mediaPlayer.prepareAsync();
		 fis.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

	/**
	 * Stops without releasing; the stopped player is released on the next playStart.
	 */
	private void playStop() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
	} 
              
   private static void releasePlayer() {
      if (mediaPlayer != null) {
         mediaPlayer.release();
         mediaPlayer = null;
      }
   } 

   private static class ViewHolder {
		ImageView ivIcon;
		TextView tvTitle;
		TextView tvDescription;
	}
}
