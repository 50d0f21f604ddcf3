/*
 * Dialog for editing search filters: gender, an age range, location use and online-only. Each
 * control is prefilled from the shared preferences. The age range is edited in a second dialog
 * with two number pickers, and the chosen ages are kept as text in two TextViews that are parsed
 * back to ints when needed. Pressing search closes the dialog, saves the filters back to the
 * preferences, broadcasts a start-search intent, sets the search hint and sends the search request
 * through the service.
 */
package com.welnerex.myvo_chat;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class SearchParams extends DialogFragment implements View.OnClickListener {
	Context context;
	ImageView searchGender;
	Spinner searchGenderSpinner;
	TextView searchAgeFromValue;
	TextView searchAgeToValue;
	CheckBox useGeoLocation;
	CheckBox onlineOnly;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle(R.string.search_title);
		
		View v = inflater.inflate(R.layout.search_params, container);
		// The application context supplies the integer resources used as age defaults below.
		context = getActivity().getApplicationContext();
		ArrayAdapter<CharSequence> friendAdapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.searchGenderOpt, android.R.layout.simple_spinner_item);
		friendAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		searchGender = (ImageView)v. findViewById(R.id.searchGender);
		// The saved spinner position defaults to 0 and also picks the matching gender icon.
		int searchGenderPosition = MainActivity.sharedPreferences.getInt("searchGender", 0);
		searchGenderSpinner = (Spinner)v.findViewById(R.id.searchGenderSpinner);
		searchGenderSpinner.setAdapter(friendAdapter);
		searchGenderSpinner.setSelection(searchGenderPosition);
		setSearchGenderIcon(searchGenderPosition);

		searchGenderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				setSearchGenderIcon(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		searchAgeFromValue = (TextView)v. findViewById(R.id.searchAgeFromValue);
		// With no saved value, the lower age falls back to the AgeSeekBarFrom resource; the upper
		// age below does the same with AgeSeekBarTo.
		int friendAgeFrom = MainActivity.sharedPreferences.getInt("searchAgeFromValue", context.getResources().getInteger(R.integer.AgeSeekBarFrom));
		searchAgeFromValue.setText(String.valueOf(friendAgeFrom));
		searchAgeFromValue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				pickAges();
			}
		});

		searchAgeToValue = (TextView)v. findViewById(R.id.searchAgeToValue);
		int friendAgeTo = MainActivity.sharedPreferences.getInt("searchAgeToValue", context.getResources().getInteger(R.integer.AgeSeekBarTo));
		searchAgeToValue.setText(String.valueOf(friendAgeTo));
		searchAgeToValue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				pickAges();
			}
		});

		// Screen density turns 10dp into pixels for the extra checkbox padding; at density 2.0, 10
		// × 2.0 + 0.5 = 20.5, truncated to 20 px.
		final float scale = getResources().getDisplayMetrics().density;
		useGeoLocation = (CheckBox)v.findViewById(R.id.useGeoLocation);
		boolean useGeoLocationChecked = MainActivity.sharedPreferences.getBoolean("useGeoLocation", false);
		// Latitude and longitude both 0.0 count as no known location; the checkbox is hidden and
		// left unchecked, so the search sends 0 for it.
		if(MainActivity.latitude == 0.0 & MainActivity.longitude == 0.0) {
			Log.d("DEBUG","useGeoLocation not allowed");
			useGeoLocation.setVisibility(View.INVISIBLE);
		} else {
			useGeoLocation.setChecked(useGeoLocationChecked);
		}
		useGeoLocation.setPadding(useGeoLocation.getPaddingLeft() + (int)(10.0f * scale + 0.5f), useGeoLocation.getPaddingTop(), useGeoLocation.getPaddingRight(), useGeoLocation.getPaddingBottom());

		onlineOnly = (CheckBox)v.findViewById(R.id.onlineOnly);
		boolean onlineOnlyChecked = MainActivity.sharedPreferences.getBoolean("onlineOnly", false);
		onlineOnly.setChecked(onlineOnlyChecked);
		onlineOnly.setPadding(onlineOnly.getPaddingLeft() + (int)(10.0f * scale + 0.5f), onlineOnly.getPaddingTop(), onlineOnly.getPaddingRight(), onlineOnly.getPaddingBottom());

		TextView search_button = (TextView)v.findViewById(R.id.searchButton);
		search_button.setOnClickListener(this);
		return v;
	}

	/**
	 * Spinner positions 0, 1 and 2 map to the neutral, male and female icons; any other position
	 * leaves the background unchanged.
	 */
	private void setSearchGenderIcon(int position) {
		switch(position) {
		case 0:
			searchGender.setBackgroundResource(R.drawable.gender);
			break;
		case 1:
			searchGender.setBackgroundResource(R.drawable.icon_male);
			break;
		case 2:
			searchGender.setBackgroundResource(R.drawable.icon_female);
			break;
		}
	}

	private void pickAges()
	{
		final Dialog d = new Dialog(getActivity());
		d.setTitle(R.string.enterFriendAge);

		d.setContentView(R.layout.double_num_picker);

		TextView b1 = (TextView) d.findViewById(R.id.buttonYes);
		final NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker1);
		// Both pickers share the AgeSeekBarMin..AgeSeekBarMax bounds and start from the ages
		// currently shown as text.
		np.setMaxValue(getResources().getInteger(R.integer.AgeSeekBarMax));      
		np.setMinValue(getResources().getInteger(R.integer.AgeSeekBarMin));   
		int friendAgeFrom = Integer.parseInt(searchAgeFromValue.getText().toString());
		np.setValue(friendAgeFrom);
		// Wrapping is off, so scrolling past either bound does not jump to the other end.
		np.setWrapSelectorWheel(false);
		final NumberPicker np2 = (NumberPicker) d.findViewById(R.id.numberPicker2);
		np2.setMaxValue(getResources().getInteger(R.integer.AgeSeekBarMax));      
		np2.setMinValue(getResources().getInteger(R.integer.AgeSeekBarMin));  
		int friendAgeTo = Integer.parseInt(searchAgeToValue.getText().toString());
		np2.setValue(friendAgeTo);
		np2.setWrapSelectorWheel(false);

		b1.setOnClickListener(new View.OnClickListener()
		{       
			@Override
			public void onClick(View v) { 
				int young = np.getValue();
				int old = np2.getValue();

				// Both texts are updated before validation; with 30 and 25, the fields show 30 and
				// 25, a toast warns, and the dialog stays open until from ≤ to.
				searchAgeFromValue.setText(String.valueOf(np.getValue()));
				searchAgeToValue.setText(String.valueOf(np2.getValue()));
				if(young <= old) {
					d.dismiss();
				} else {
					Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.wrong_age), Toast.LENGTH_SHORT);
			        toast.setGravity(Gravity.CENTER, 0, 0);
			        toast.show();
				}
			}    
		});       
		d.show();
	}  

	@Override
	public void onClick(View v) {
		// The dialog is dismissed first; its views stay readable for the rest of this method.
		dismiss();
		// With no saved language, an empty string is sent.
		String lang = MainActivity.sharedPreferences.getString("MyLang", "");
		int gender = searchGenderSpinner.getSelectedItemPosition();
		int searchAgeFrom = Integer.parseInt(searchAgeFromValue.getText().toString());
		int searchAgeTo = Integer.parseInt(searchAgeToValue.getText().toString());
		// The search call takes the two checkbox states as 0/1 ints.
		int useGeolocation = 0;
		int whoOnline = 0;
		if(useGeoLocation.isChecked()) {
			useGeolocation = 1;
		}
		if(onlineOnly.isChecked()) {
			whoOnline = 1;
		}

		// Saving the choices makes the next opening of this dialog restore them.
		MyAccountActivity.editor = MainActivity.sharedPreferences.edit();
		MyAccountActivity.editor.putInt("searchGender", gender);
		MyAccountActivity.editor.putInt("searchAgeFromValue", searchAgeFrom);
		MyAccountActivity.editor.putInt("searchAgeToValue", searchAgeTo);
		MyAccountActivity.editor.putBoolean("useGeoLocation", useGeoLocation.isChecked());
		MyAccountActivity.editor.putBoolean("onlineOnly", onlineOnly.isChecked());
		MyAccountActivity.editor.apply();

	    // Listeners get the start-search broadcast before the request goes out.
	    intentStartSearch();
		if(FragmentSearch.searchHint != null) {
			FragmentSearch.searchHint.setText(getResources().getString(R.string.searching));
		}
	    // The coordinates are passed as the raw IEEE-754 bit patterns of the doubles.
	    MainActivity.myService.search(lang, gender, searchAgeFrom, searchAgeTo, useGeolocation, 
			Double.doubleToRawLongBits(MainActivity.latitude), Double.doubleToRawLongBits(MainActivity.longitude), whoOnline);
	}

	private void intentStartSearch() {
		// A local broadcast stays inside the app process.
		Intent intent = new Intent(PacketDecoder.INTENT_START_SEARCHING);
	    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}
}
