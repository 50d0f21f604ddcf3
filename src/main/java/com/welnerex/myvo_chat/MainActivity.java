/*
 * Sets up the main screen and its ties to the connection service. onCreate loads the sounds, reads
 * the last location into the static latitude and longitude, binds Connection_service and registers
 * one receiver for four PacketDecoder actions. When the binding completes, myService is set and
 * the location is sent. The receiver opens and advances the old-messages progress dialog, shows
 * the old-version notice and reports the result of a profile raise. Connection_service reads the
 * static coordinates when it registers the user.
 */
package com.welnerex.myvo_chat;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import billing.Billing;

/**
 * The main screen: a ViewPager with the chats and search tabs. It binds Connection_service, sends
 * the last known location, and shows the old-messages download and the old-version notice.
 */
public class MainActivity extends AppCompatActivity {

	/** The store's item that raises the profile in others' search results. */
	static final String RAISE_PROFILE_ITEM = "raise_profile";
	public static SharedPreferences sharedPreferences;
	public static Connection_service myService;
	public static double latitude, longitude;
	/**
	 * Created anew in each onCreate and used by the static playSound, so playSound needs an
	 * onCreate to have run first.
	 */
	private static SoundPool soundPool;
	public static int soundIncMessage, soundOutMessage, soundTrash;
	private DownloadProgress downloadProgress;

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			myService = ((Connection_service.MyBinder) service).getService();
			// Both values zero means readLocation found no location, so nothing is sent. A real
			// position at exactly 0, 0 is skipped as well.
			if (latitude != 0.0 || longitude != 0.0) {
				// Coordinates travel as the raw bits of each double, the same form registerUser
				// uses. The service queues the packet on its sender thread and writes it only if a
				// connection is open.
				myService.setGeolocation(Double.doubleToRawLongBits(latitude), Double.doubleToRawLongBits(longitude));
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.activity_main);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new TitleAdapter(getSupportFragmentManager()));

		// At most two sounds play at once, on the notification stream. load returns the sound IDs
		// that playSound takes.
		soundPool = new SoundPool(2, AudioManager.STREAM_NOTIFICATION, 0);
		soundIncMessage = soundPool.load(this, R.raw.inc_message, 1);
		soundOutMessage = soundPool.load(this, R.raw.out_message, 1);
		soundTrash = soundPool.load(this, R.raw.trash, 1);

		// The location is read before binding, so it is in place when onServiceConnected checks
		// it.
		readLocation();
		bindService(new Intent(this, Connection_service.class), serviceConnection, Context.BIND_AUTO_CREATE);

		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		// One receiver serves all four actions, and onDestroy unregisters it.
		broadcastManager.registerReceiver(receiver, new IntentFilter(PacketDecoder.INTENT_USER_HAVE_OLD_MESSAGES));
		broadcastManager.registerReceiver(receiver, new IntentFilter(PacketDecoder.INTENT_DOWNLOADING_OLD_MESSAGES));
		broadcastManager.registerReceiver(receiver, new IntentFilter(PacketDecoder.INTENT_OLD_APP_VERSION));
		broadcastManager.registerReceiver(receiver, new IntentFilter(PacketDecoder.INTENT_RAISE_PROFILE));
	}

	/** The device's last known location, from GPS or else the network; none leaves 0, 0. */
	private void readLocation() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null) {
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (location != null) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	public static void playSound(int id) {
		soundPool.play(id, 1, 1, 0, 0, 1);
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(PacketDecoder.INTENT_USER_HAVE_OLD_MESSAGES)) {
				downloadProgress = new DownloadProgress();
				// The maximum is the old-message count. The progress shown later is
				// Connection_service.oldMessagesNum, which deleteMessageFromOldMessagesNum lowers.
				downloadProgress.setMaxValue((int) intent.getLongExtra("numOldMessages", 0));
				downloadProgress.show(getFragmentManager(), "download");
				// its progress bar must be there for the downloads that follow
				getFragmentManager().executePendingTransactions();
			} else if (action.equals(PacketDecoder.INTENT_DOWNLOADING_OLD_MESSAGES)) {
				// A download broadcast that comes before the dialog exists, or before its progress
				// bar is made, is ignored.
				if (downloadProgress != null && downloadProgress.progBar != null) {
					// read once: the service's thread may count down again in between
					int left = (int) Connection_service.oldMessagesNum;
					downloadProgress.setProgress(left);
					// When none remain, the dialog closes and the field is cleared, so later
					// download broadcasts do nothing until a new count arrives.
					if (left <= 0) {
						downloadProgress.dismiss();
						downloadProgress = null;
					}
				}
			} else if (action.equals(PacketDecoder.INTENT_OLD_APP_VERSION)) {
				new AlertDialog.Builder(MainActivity.this)
						.setMessage(getString(R.string.old_app_version) + "\n" + intent.getStringExtra("updateAdress"))
						.setPositiveButton(R.string.yes, null)
						.show();
			} else if (action.equals(PacketDecoder.INTENT_RAISE_PROFILE)) {
				// Only a raise_status of 1 counts as raised, and only then is the purchase
				// consumed. Any other value, or a missing extra, leaves it unconsumed.
				if (intent.getIntExtra("raise_status", 0) == 1) {
					Toast.makeText(MainActivity.this, R.string.profile_raised, Toast.LENGTH_LONG).show();
					Billing.consume(intent.getStringExtra("purchaseData"));
				} else {
					Toast.makeText(MainActivity.this, R.string.profile_not_raised, Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_edit_profile) {
			startActivity(new Intent(this, MyAccountActivity.class).putExtra("update", true));
			return true;
		} else if (item.getItemId() == R.id.action_raise_profile) {
			// A null purchase means the store did not complete it. Otherwise its type, data and
			// signature go to the server through the service.
			Billing.Purchase purchase = Billing.buy(RAISE_PROFILE_ITEM);
			if (purchase == null) {
				Toast.makeText(this, R.string.purchase_not_completed, Toast.LENGTH_LONG).show();
			} else {
				myService.raiseProfile(purchase.itemType, purchase.data, purchase.signature);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		unbindService(serviceConnection);
	}
}
