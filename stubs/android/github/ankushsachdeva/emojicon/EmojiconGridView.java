/*
 * Lays out sixteen fixed emoji in eight columns and passes the tapped one to the popup's listener,
 * if one is set.
 */
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

/**
 * Stand-in for the emoji library's grid: a grid of emoji that hands the tapped one to its listener.
 */
public class EmojiconGridView extends GridView {

	public interface OnEmojiconClickedListener {
		void onEmojiconClicked(Emojicon emojicon);
	}

	static final int[] EMOJI = {0x1F600, 0x1F602, 0x1F609, 0x1F60D, 0x1F618, 0x1F60E, 0x1F622, 0x1F621,
			0x1F44D, 0x1F44E, 0x1F44B, 0x1F64F, 0x2764, 0x1F525, 0x1F389, 0x1F339};

	public EmojiconGridView(Context context, final EmojiconsPopup popup) {
		super(context);
		final Emojicon[] emojicons = new Emojicon[EMOJI.length];
		String[] texts = new String[EMOJI.length];
		for (int i = 0; i < EMOJI.length; i++) {
			emojicons[i] = new Emojicon(EMOJI[i]);
			texts[i] = emojicons[i].getEmoji();
		}
		setNumColumns(8);
		setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, texts));
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (popup.emojiconClickedListener != null) {
					popup.emojiconClickedListener.onEmojiconClicked(emojicons[position]);
				}
			}
		});
	}
}
