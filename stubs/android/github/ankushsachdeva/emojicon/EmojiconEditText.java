package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Stand-in for the emoji library's edit field: the platform draws emoji in text itself.
 */
public class EmojiconEditText extends EditText {
	public EmojiconEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
