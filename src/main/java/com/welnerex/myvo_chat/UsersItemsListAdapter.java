/*
 * Turns each UsersItem into a row of the chats list. getViewItem derives the icon, title and
 * description from the user. getView fills a recycled or new row with them, and prefers the avatar
 * file, cut to a circle by getRoundedBitmap, over the gender icon.
 */
package com.welnerex.myvo_chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the chats tab: avatar or gender icon, name and age, last message, unread count and
 * block state.
 */
public class UsersItemsListAdapter extends ArrayAdapter<UsersItem> {

	public UsersItemsListAdapter(Context context, List<UsersItem> users) {
		super(context, R.layout.users_listview_item, users);
	}

	private UsersListViewItem getViewItem(UsersItem user) {
		// Only sex code 1 gets the female icon; every other value, 0 included, gets the male one.
		int icon = user.sex == 1 ? R.drawable.icon_female : R.drawable.icon_male;
		String title = user.name + ", " + user.age;
		// Any block state other than unblocked adds the blocked word. With name Sam and age 30 the
		// title reads Sam, 30, followed by the bracketed word.
		if (user.user_blocked != UsersItem.unblocked) {
			title += " (" + getContext().getString(R.string.blocked) + ")";
		}
		String description = "";
		ChatMessage last = user.lastMessage;
		if (last != null) {
			// Text messages show their own text. Other types show the word whose index in this
			// array equals their type code.
			int[] words = {0, R.string.type_image, R.string.type_voice, R.string.type_video};
			description = last.type == ChatMessage.type_message ? last.messageText : getContext().getString(words[last.type]);
		}
		return new UsersListViewItem(ContextCompat.getDrawable(getContext(), icon), title, description, user.user_avatar_path);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.users_listview_item, parent, false);
		}
		UsersItem user = getItem(position);
		UsersListViewItem item = getViewItem(user);
		ImageView icon = (ImageView) convertView.findViewById(R.id.ivIcon);
		// A missing path, or a file that BitmapFactory cannot decode, falls back to the gender
		// icon.
		Bitmap avatar = item.user_avatar_path == null ? null : BitmapFactory.decodeFile(item.user_avatar_path);
		if (avatar != null) {
			icon.setImageBitmap(getRoundedBitmap(avatar));
		} else {
			icon.setImageDrawable(item.icon);
		}
		((TextView) convertView.findViewById(R.id.tvTitle)).setText(item.title);
		((TextView) convertView.findViewById(R.id.tvDescription)).setText(item.description);
		TextView unread = (TextView) convertView.findViewById(R.id.tvUnread);
		unread.setText(String.valueOf(user.unReadedMessages));
		// INVISIBLE keeps the badge's space in the layout, so rows line up whether or not they
		// have unread messages.
		unread.setVisibility(user.unReadedMessages > 0 ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}

	/** The largest circle in the middle of the bitmap. */
	public static Bitmap getRoundedBitmap(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		android.graphics.Matrix matrix = new android.graphics.Matrix();
		// Shifting by half the excess centres the square. A 200 by 100 bitmap gives size 100 and a
		// shift of -50, 0, so columns 50 to 149 fill the output, and the circle of radius 50 is
		// cut from them.
		matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
		new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return output;
	}
}
