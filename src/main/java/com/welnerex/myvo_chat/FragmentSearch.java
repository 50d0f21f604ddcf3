/*
 * Runs the search screen. The params button opens the SearchParams dialog, and results arrive as
 * PacketDecoder broadcasts, which the receiver handles only while the fragment is resumed. A
 * start-of-search broadcast empties the list, a list broadcast replaces it from a JSON array and
 * sets the hint, and a voice broadcast plays one user's sample file. Tapping a result stores that
 * user in the database and opens the chat through FragmentListUsers.chatIntent.
 */
package com.welnerex.myvo_chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * The search tab: opens SearchParams, lists the users that the server finds, plays their voice
 * samples, and opens a chat with a tapped user.
 */
public class FragmentSearch extends Fragment {

	/**
	 * Static, and it holds the hint view from the latest onCreateView.
	 */
	public static TextView searchHint;
	private final List<SearchItem> searchItems = new ArrayList<SearchItem>();
	private SearchListAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_search, container, false);
		searchHint = (TextView) v.findViewById(R.id.searchHint);
		v.findViewById(R.id.searchParamsButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new SearchParams().show(getActivity().getFragmentManager(), "searchParams");
			}
		});
		// Keys are the gender codes that registration sends: the MyGenderOpt positions.
		Map<Integer, Drawable> icons = new HashMap<Integer, Drawable>();
		icons.put(0, ContextCompat.getDrawable(getActivity(), R.drawable.icon_male));
		icons.put(1, ContextCompat.getDrawable(getActivity(), R.drawable.icon_female));
		adapter = new SearchListAdapter(getActivity(), searchItems, icons, this);
		ListView list = (ListView) v.findViewById(R.id.searchList);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openChat(searchItems.get(position));
			}
		});
		return v;
	}

	private void openChat(SearchItem item) {
		DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
		// The user is stored first, so getUser finds a row for chatIntent to take its extras from.
		databaseHelper.addUserItem(item.id, item.name, item.age, item.sex);
		startActivity(FragmentListUsers.chatIntent(getActivity(), databaseHelper.getUser(item.id)));
	}

	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
		// These are registered only between onResume and onPause, so results that arrive while the
		// fragment is paused are not shown.
		broadcastManager.registerReceiver(receiver, new IntentFilter(PacketDecoder.INTENT_START_SEARCHING));
		broadcastManager.registerReceiver(receiver, new IntentFilter(PacketDecoder.INTENT_GET_SEARCH_LIST));
		broadcastManager.registerReceiver(receiver, new IntentFilter(PacketDecoder.INTENT_GET_USER_VOICE));
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(PacketDecoder.INTENT_START_SEARCHING)) {
				searchItems.clear();
				adapter.notifyDataSetChanged();
			} else if (action.equals(PacketDecoder.INTENT_GET_SEARCH_LIST)) {
				searchItems.clear();
				// The message extra is a JSON array of objects with user_id, user_name, user_age
				// and user_gender. json-simple gives whole numbers as Long, hence the unboxing to
				// long before narrowing to int.
				for (Object user : (JSONArray) JSONValue.parse(intent.getStringExtra("message"))) {
					JSONObject u = (JSONObject) user;
					searchItems.add(new SearchItem((int) (long) u.get("user_id"), (String) u.get("user_name"),
							(int) (long) u.get("user_age"), (int) (long) u.get("user_gender")));
				}
				adapter.notifyDataSetChanged();
				// An empty array shows the nobody-found hint instead of the found one.
				searchHint.setText(searchItems.isEmpty() ? R.string.nobody_found : R.string.found);
			} else if (action.equals(PacketDecoder.INTENT_GET_USER_VOICE)) {
				// The sample is looked for at cacheFolder/<user_id>.3gpp. With user_id 42 that is
				// cacheFolder/42.3gpp, and a missing extra gives 0.3gpp.
				File voiceFile = new File(MyAccountActivity.cacheFolder + "/" + intent.getLongExtra("user_id", 0) + ".3gpp");
				SearchListAdapter.playStart(voiceFile.toString());
			}
		}
	};
}
