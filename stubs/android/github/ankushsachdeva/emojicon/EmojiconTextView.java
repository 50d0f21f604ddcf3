package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Stand-in for the emoji library's text view: the platform draws emoji in text itself.
 */
public class EmojiconTextView extends TextView {
	public EmojiconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
