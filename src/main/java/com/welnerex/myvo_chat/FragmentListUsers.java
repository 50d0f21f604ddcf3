/*
 * Shows the users stored in DatabaseHelper and keeps the list current. refresh reads every user
 * again on each resume, after a deletion, and whenever PacketDecoder broadcasts one of six
 * actions. A tap builds the chat intent with chatIntent, which Connection_service's notifications
 * and the search tab also use. A long press asks whether to delete the chat.
 */
package com.welnerex.myvo_chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The chats tab: every user of the database. A tap opens the chat, a long press offers to
 * delete it.
 */
public class FragmentListUsers extends Fragment {

	/**
	 * The adapter is built on this list. refresh clears and refills the same list object, so the
	 * adapter needs only a notifyDataSetChanged and never a new list.
	 */
	private final List<UsersItem> users = new ArrayList<UsersItem>();
	private UsersItemsListAdapter adapter;
	private DatabaseHelper mDatabaseHelper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mDatabaseHelper = new DatabaseHelper(getActivity());
		adapter = new UsersItemsListAdapter(getActivity(), users);
		ListView list = new ListView(getActivity());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(chatIntent(getActivity(), users.get(position)));
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning true consumes the long press, so the row is not also opened as a tap.
				deleteChatDialog(users.get(position));
				return true;
			}
		});
		// The receiver lives from here until onDestroyView, so the list refreshes even while the
		// fragment is paused. The receiver field is already set at this point because field
		// initializers run in the constructor.
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
		for (String action : new String[] {PacketDecoder.INTENT_NEW_INC_MESSAGE, PacketDecoder.INTENT_NEW_USER,
				PacketDecoder.INTENT_SET_LAST_MESSAGE_ID, PacketDecoder.INTENT_OUT_BLOCK_USER,
				PacketDecoder.INTENT_INC_BLOCK_USER, PacketDecoder.INTENT_SET_USER_AVATAR}) {
			broadcastManager.registerReceiver(receiver, new IntentFilter(action));
		}
		return list;
	}

	/** Opens the chat with the user, with the extras that ChatActivity reads. */
	static Intent chatIntent(Context context, UsersItem user) {
		// The extra keys must match the ones ChatActivity reads. A key renamed on one side only
		// loses that value in the chat.
		return new Intent(context, ChatActivity.class)
				.putExtra("user_id", user.id).putExtra("user_name", user.name)
				.putExtra("unreaded_Messages", user.unReadedMessages)
				.putExtra("user_block_status", user.user_blocked)
				.putExtra("user_avatar_path", user.user_avatar_path);
	}

	private void deleteChatDialog(final UsersItem user) {
		View checkBoxView = View.inflate(getActivity(), R.layout.alert_dialog_checkbox, null);
		final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
		new AlertDialog.Builder(getActivity())
				.setMessage(R.string.deleteChatDialog)
				.setView(checkBoxView)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The checkbox's state goes to deleteUser as its second argument. Then the
						// list is read again, so the deleted row disappears.
						mDatabaseHelper.deleteUser(user.id, checkBox.isChecked());
						refresh();
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
	}

	private void refresh() {
		users.clear();
		users.addAll(mDatabaseHelper.getAllUsers());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reading on every resume also fills the list the first time, since onCreateView leaves it
		// empty.
		refresh();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
	}

	/** Each of these follows a change in the database, so the list is read again. */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};
}
