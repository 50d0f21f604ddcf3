package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * Stand-in for the emoji library's keyboard popup: it shows an emoji grid with a backspace key
 * over the soft keyboard's place, and tells when the soft keyboard opens and closes.
 */
public class EmojiconsPopup extends PopupWindow {

	public interface OnSoftKeyboardOpenCloseListener {
		void onKeyboardOpen(int keyBoardHeight);

		void onKeyboardClose();
	}

	public interface OnEmojiconBackspaceClickedListener {
		void onEmojiconBackspaceClicked(View v);
	}

	private final View rootView;
	private boolean keyBoardOpen = false;
	private boolean pendingOpen = false;
	EmojiconGridView.OnEmojiconClickedListener emojiconClickedListener;
	private OnEmojiconBackspaceClickedListener backspaceClickedListener;
	private OnSoftKeyboardOpenCloseListener keyboardListener;

	public EmojiconsPopup(View rootView, Context context) {
		super(context);
		this.rootView = rootView;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(new EmojiconGridView(context, this), new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		Button backspace = new Button(context);
		backspace.setText("\u232B");
		backspace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (backspaceClickedListener != null) {
					backspaceClickedListener.onEmojiconBackspaceClicked(v);
				}
			}
		});
		layout.addView(backspace);
		setContentView(layout);
		setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Watches the root view: when the visible frame shrinks by more than 100 px, the difference is
	 * the soft keyboard, and the popup takes its height.
	 */
	public void setSizeForSoftKeyboard() {
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				rootView.getWindowVisibleDisplayFrame(r);
				int keyboardHeight = rootView.getRootView().getHeight() - r.bottom;
				if (keyboardHeight > 100) {
					setSize(ViewGroup.LayoutParams.MATCH_PARENT, keyboardHeight);
					if (!keyBoardOpen && keyboardListener != null) {
						keyboardListener.onKeyboardOpen(keyboardHeight);
					}
					keyBoardOpen = true;
					if (pendingOpen) {
						showAtBottom();
						pendingOpen = false;
					}
				} else {
					if (keyBoardOpen && keyboardListener != null) {
						keyboardListener.onKeyboardClose();
					}
					keyBoardOpen = false;
				}
			}
		});
	}

	private void setSize(int width, int height) {
		setWidth(width);
		setHeight(height);
	}

	public boolean isKeyBoardOpen() {
		return keyBoardOpen;
	}

	public void showAtBottom() {
		showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
	}

	/** Shows the popup now if the keyboard is open, otherwise as soon as it opens. */
	public void showAtBottomPending() {
		if (isKeyBoardOpen()) {
			showAtBottom();
		} else {
			pendingOpen = true;
		}
	}

	public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
		this.keyboardListener = listener;
	}

	public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
		this.emojiconClickedListener = listener;
	}

	public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
		this.backspaceClickedListener = listener;
	}
}
