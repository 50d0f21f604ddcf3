/*
 * Runs the registration and profile-edit screen: it fills the form from stored preferences,
 * records a short voice sample while a button is held, lets the user replay it, checks the fields
 * and saves them before passing them to Connection_service. Recording state reaches the check
 * through two fields: the timer writes voiceRecordProgress, and recordStart and recordStop write
 * maxAmplitude; checkFields reads both, and SaveProfile runs savePref and registerUser only when
 * it returns 0. The recorder, player, preferences and several views are static, so the static
 * record and play helpers work on the views of whichever instance last ran onCreate.
 * LoadPreferences must run before the already-registered check in onCreate, because it sets the
 * MyId that check reads.
 */
package com.welnerex.myvo_chat;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class MyAccountActivity extends AppCompatActivity {

    /**
     * Lowest peak amplitude a new recording must reach in checkFields; a lower peak counts as
     * silence.
     */
    private static final int AMPLITUDE_DIFF = 4000;
    public static SharedPreferences sharedPreferences;
    /**
     * Assigned in onServiceConnected below; SaveProfile calls it, so it must be connected before
     * the user saves.
     */
    public static Connection_service myService;
    public static File appFolder, incImageFolder, videoFolder, voiseFolder, incVideoFolder, imageFolder, cacheFolder;
    public static MediaRecorder mediaRecorder;
    public static MediaPlayer mediaPlayer;
    ProgressBar progressbar;
    public static SharedPreferences.Editor editor;
    static EditText myName;
    private static EditText  myAge;
    Spinner myGenderSpinner;
    static Spinner loginSpinner;
    public static String appName;
    private long MyId;
    /**
     * Name of the voice file inside voiseFolder; onCreate joins the two into myVoiceString.
     */
    public static String myVoiceFileName = "myVoice.3gpp";
    public static String myVoiceString;
    /**
     * Recording limit in milliseconds; with the 50 ms timer tick this gives 200 progress steps, so
     * 20 steps make one second.
     */
    public static int max_voice_duration = 10000;
    Boolean bound = false;
    ServiceConnection serviceConnection;
    boolean update;//if user update profile
    Intent intent;
    static ImageView buttonAttention;
    static Button buttonPlay;
    static Button buttonStop;
    static TextView hint_text;

    /**
     * Set when a voice file already exists at startup or when a recording passes the length
     * threshold in stopRecord; cleared when the recorder fails to start.
     */
    boolean voiceRecorded = false;
    CountDownTimer voice_record_timer;
    Dialog voice_record_dialog;
    /**
     * Peak amplitude taken when recording stops; it stays 0 until a recording is stopped, which
     * checkFields uses to tell an update without a new recording from a silent one.
     */
    private static int maxAmplitude = 0;



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Starts crash reporting before any other setup, so failures later in onCreate are
        // reported.
        Fabric.with(this, new Crashlytics());

// Preload the AsyncTask class
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable t) {
        }
        setTitle(R.string.registration);
        setContentView(R.layout.account);

        // Must be set before LoadPreferences runs, since that method reads from it.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        myAge = (EditText) findViewById(R.id.myAge);
        myAge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickAge();

            }
        });
        Button speak_now = (Button) findViewById(R.id.speak_now);
        // Recording lasts while the button is held: DOWN starts it and UP or CANCEL stops it.
        // Returning true consumes every event so that the UP event still reaches this listener.
        speak_now.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Reports a click on each touch event, as Android expects from views that handle
                // touches themselves.
                view.performClick();
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    startRecord();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP
                        || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    stopRecord();
                }
                return true;
            }
        });
        loginSpinner = (Spinner) findViewById(R.id.login);
        myName = (EditText) findViewById(R.id.myName);
        myGenderSpinner = (Spinner) findViewById(R.id.myGenderSpinner);
        // The gender is stored by its position in this array, so reordering the array changes the
        // meaning of saved values.
        SpinnerAdapter adap = ArrayAdapter.createFromResource(this, R.array.MyGenderOpt, R.layout.spinner_item);
        myGenderSpinner.setAdapter(adap);
        buttonAttention = (ImageView) findViewById(R.id.attention);
        hint_text = (TextView) findViewById(R.id.hint_text);
        buttonPlay = (Button) findViewById(R.id.play);
        buttonPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playStart(myVoiceString);
            }
        });
        buttonStop = (Button) findViewById(R.id.stop);

        buttonStop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playStop();
                buttonStop.setVisibility(View.INVISIBLE);
                buttonPlay.setVisibility(View.VISIBLE);
            }
        });


        LoadPreferences(); //load user data from prefernces

// Find or create the repository directory if it does not exist
        appName = getString(R.string.app_name);
        String appFolderName = Environment.getExternalStorageDirectory() + "/" + appName;
        appFolder = new File(appFolderName);
        cacheFolder=this.getCacheDir();
        videoFolder = new File(appFolderName  + "/" + appName + " video");

        imageFolder = new File(appFolderName  + "/" + appName + " images");
        incImageFolder = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        // getExternalFilesDir returns null when shared storage is unavailable, so each media
        // folder falls back to an app-private directory.
        if (incImageFolder == null) {
            incImageFolder = getDir("Images", MODE_PRIVATE);
        }
        voiseFolder = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (voiseFolder == null) {
            voiseFolder = getDir("Voise", MODE_PRIVATE);
        }

        incVideoFolder = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (incVideoFolder == null) {
            incVideoFolder = getDir("Video", MODE_PRIVATE);
        }
        // Single path used for recording, playback and the startup check for an existing voice.
        myVoiceString = voiseFolder.toString() + "/" + myVoiceFileName;


        //show record bar, and run timer, to limit record duration
        intent = new Intent(this, Connection_service.class);


        // Dialog that shows the progress bar while recording; it cannot be cancelled, so only
        // stopRecord closes it.
        voice_record_dialog = new Dialog(this);
        //Remove the Title text
        voice_record_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        voice_record_dialog.setContentView(R.layout.progress_bar);
        // set background transparent
        voice_record_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        voice_record_dialog.setCancelable(false);


        progressbar = (ProgressBar) voice_record_dialog.findViewById(R.id.progressBar);

        // Timer updating the record progress bar
        voice_record_timer = new CountDownTimer(max_voice_duration, 50) {
            public void onTick(long millisUntilFinished) {
                Log.d("DEBUG", "setprogress= " + (200 - (int) (millisUntilFinished / 50)));
                // Example: with 9000 ms left, 200 - 9000/50 = 20, meaning one second recorded; the
                // last value stays in the field for checkFields.
                voiceRecordProgress = 200 - (int) (millisUntilFinished / 50); //set progress to user
                progressbar.setProgress(voiceRecordProgress);
            }

            public void onFinish() {
                if (voice_record_dialog.isShowing()) {
                    voice_record_dialog.cancel();
                }
                // The recording ends at the maximum duration even if the button is still held.
                stopRecord();
            }
        };
// run or bind connection service
        if (!isMyServiceRunning(Connection_service.class)) {
            Log.d("DEBUG", "startService ");
            startService(intent);
        }

        // bound starts false on each new instance, so this block runs on every onCreate.
        if (!bound) {
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
// We've bound to MyService, cast the IBinder and get MyBinder instance
                    Connection_service.MyBinder binder = (Connection_service.MyBinder) service;

                    myService = binder.getService();
                    bound = true;
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    Log.d("DEBUG", "Registration Activity onServiceDisconnected");
                    bound = false;
                }
            };
            // The connection arrives later on the main thread, so myService is not yet set when
            // onCreate returns.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        }

// create system directory name the app, if it not exist
        if (!videoFolder.exists()) {
            videoFolder.mkdirs();
        }
        if (!imageFolder.exists()) {
            imageFolder.mkdirs();
        }
//if user have voice file - hide attension
        if (new File(myVoiceString).exists()) {
            voiceRecorded = true;
            hideAttention();
        }

        // Callers set this extra to open the screen for editing an existing profile.
        update = getIntent().getBooleanExtra("update", false);

        //if user is already registered and not updating, go to main activity
        if (MyId != 0 & !update) {
            Intent intent=new Intent(this,MainActivity.class);
            startActivity(intent);
            finish();
        }


    }


    /**
     * check if run service
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {

        // Compares class names against every running service the system reports.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called on touch DOWN; the orientation is locked so that a rotation does not recreate the
     * activity in the middle of a recording.
     */
    private void startRecord() {
        Log.d("DEBUG", "startRecord ");
        // A recorder that fails to start has recorded nothing, and the old voice file is gone.
        if (!recordStart(myVoiceString)) {
            voiceRecorded = false;
            progressbar.setProgress(0);
            return;
        }
        voice_record_dialog.show();
        voice_record_timer.start();
        lockOrientation();
    }

    /**
     * Called from touch UP or CANCEL and from the timer's onFinish, so it can run twice for one
     * recording; recordStop catches the exception that a second stop throws.
     */
    private void stopRecord() {
        Log.d("DEBUG", "stopRecord ");
        recordStop();
        voice_record_timer.cancel();
        voice_record_dialog.dismiss();
        unlockOrientation();
        // A progress above 5 means more than 250 ms recorded (5 × 50 ms); a shorter press leaves
        // voiceRecorded unchanged.
        if (progressbar.getProgress() > 5) {
            hideAttention();
            voiceRecorded = true;
        }


    }

    /**
     * Swaps the warning icon for the play button and shows the hint used once a voice exists.
     */
    private void hideAttention() {
        buttonAttention.setVisibility(View.INVISIBLE);
        buttonPlay.setVisibility(View.VISIBLE);
        hint_text.setText(R.string.text_after_record);
    }


    /**
     * Pins the screen to whatever orientation it is in now; unlockOrientation releases it after
     * the recording.
     */
    private void lockOrientation() {

        if (super.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT) {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private void unlockOrientation() {

        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }


    static MenuItem save_btn;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.save_account, menu);
        // Kept in a static field so the save item can be reached outside this menu callback.
        save_btn = menu.findItem(R.id.action_save);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_save:
                SaveProfile();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows a number picker bounded by resource limits; OK copies the choice into the age field
     * and Cancel leaves the field unchanged.
     */
    public void pickAge() {

        final Dialog d = new Dialog(MyAccountActivity.this);
        d.setContentView(R.layout.num_picker);
        Button b1 = (Button) d.findViewById(R.id.button1);
        Button b2 = (Button) d.findViewById(R.id.button2);
        final NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker1);


        d.setTitle(R.string.hint_age);

        np.setMaxValue(getResources().getInteger(R.integer.AgeSeekBarMax));
        np.setMinValue(getResources().getInteger(R.integer.AgeSeekBarMin));

        // Starts from the current age when the field has one, otherwise from the resource default.
        if (!myAge.getText().toString().isEmpty()) {
            int Age = Integer.parseInt(myAge.getText().toString());
            np.setValue(Age);
        } else {
            np.setValue(getResources().getInteger(R.integer.AgeSeekBarFrom));
        }
        // Stops the wheel wrapping from the highest age back round to the lowest.
        np.setWrapSelectorWheel(false);

        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myAge.setText(String.valueOf(np.getValue())); //set value from the selector
                d.dismiss();
            }
        });
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        d.show();
    }

    /**
     * Saves, registers and moves on to the main screen only when checkFields returns 0; otherwise
     * it shows the returned message.
     */
    public void SaveProfile() {
        /*
validate user account fields
        */

        int errorCode = checkFields();
        if (errorCode == 0) {   //if no error, write parameters to sharedpreferencies

            savePref();//save profile data
            // Needs the service binding from onCreate to have connected, since myService is set
            // only in onServiceConnected.
            myService.registerUser(sharedPreferences); //send user data to server


            finish();
            Intent intent=new Intent(this,MainActivity.class);
            startActivity(intent);
        } else {

            // errorCode is a string resource id, so the resource overload of makeText shows that
            // message.
            Toast toast = Toast.makeText(getApplicationContext(), errorCode, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

        }
    }

    /**
     * check and display the error if field is empty
     *
     * @return error code
     */
    private int checkFields() {
        // Returns 0 when the form passes, otherwise the string id of the first failed check, in
        // the order name, age, voice present, voice length and loudness.
        int errorCode = R.string.voice_too_short;
        String name = myName.getText().toString().trim();
        if (name.length() == 0) {
            errorCode = R.string.empty_name;
        } else if (myAge.getText().length() == 0) {
            errorCode = R.string.empty_age;

        } else if (!voiceRecorded) {
            errorCode = R.string.empty_voice;
        } else if (voiceRecordProgress < 20) {//if recorded less than 1 sec
/*
            when updating the profile without a new recording, the existing voice is accepted
 */
            if (update && (voiceRecordProgress <= 0)) {
                // Example: an update with voiceRecordProgress 0 means nothing was recorded this
                // session, so the stored voice is kept and the check passes.
                errorCode = 0;

            } else

                errorCode = R.string.voice_too_short;

        } else if (maxAmplitude < AMPLITUDE_DIFF) {//if silence

            // A new registration must have sound. An update fails only if a recording was made
            // this session (maxAmplitude above 0) and it was silent.
            if (!update) {
                errorCode = R.string.voice_missing;
            } else {
                if (maxAmplitude > 0) {
                    errorCode = R.string.voice_missing;
                } else {
                    errorCode = 0;
                }

            }

        } else {
            errorCode = 0;
        }

        return errorCode;
    }

    /**
     * Last progress set by the timer, up to 200; it stays 0 when nothing has been recorded since
     * onCreate.
     */
    private int voiceRecordProgress = 0;

    public void savePref() {
        /**
         * when user complete the registration form, save the  data to sharedPreferences
         */


        int myGender = myGenderSpinner.getSelectedItemPosition();


        // Kept in a static field; apply below pushes the changes into the shared preferences
        // object.
        editor = sharedPreferences.edit();

        // The login is written only on first registration, so an update keeps the stored one.
        if (!update) {
            editor.putString("login", loginSpinner.getSelectedItem().toString());
        }
        editor.putInt("myGender", myGender);
        editor.putString("MyName", myName.getText().toString().trim());
        // checkFields has already rejected an empty age, so this parse gets a value.
        editor.putInt("MyAge", Integer.parseInt(myAge.getText().toString()));
        String myLang = Locale.getDefault().getLanguage();
        editor.putString("MyLang", myLang);
        // apply updates the in-memory preferences at once and writes to disk later, so
        // registerUser sees the new values right away.
        editor.apply();


    }

    public void LoadPreferences() {
/**
 * When user load registration activity load existed user's data
 */
        MyId = sharedPreferences.getLong("MyId", 0);

        if (MyId == 0) {
//get user's email account, and put this to loginspiner
            List<String> listLogins = new ArrayList<>();
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            // Offers only Google accounts whose names look like email addresses.
            Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    listLogins.add(account.name);
                }
            }


            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, listLogins);
            loginSpinner.setAdapter(spinnerArrayAdapter);
            // With one account the spinner is removed from the layout but keeps its adapter, so
            // savePref still reads that account as the selected item.
            if (listLogins.size() == 1) {
                ((LinearLayout) loginSpinner.getParent()).removeView(loginSpinner);
            } else if (listLogins.size() == 0) {
                // With no matching account registration cannot continue, and the dialog's only
                // button closes the screen.
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.noAccountDialogTitle)
                        .setCancelable(false)
                        .setMessage(R.string.noAccountDialogText)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                                finish();

                            }

                        })
                        .show();
            }

        } else {//remove login field if user already registered

            ((LinearLayout) loginSpinner.getParent()).removeView(loginSpinner);
            // A registered user already has a voice on record, so the warning is hidden even
            // before the file check.
            hideAttention();
        }

        int myGender = sharedPreferences.getInt("myGender", 0);
        myGenderSpinner.setSelection(myGender);
        String myNameString = sharedPreferences.getString("MyName", "");

        myName.setText(myNameString);
        int myAgeInt = sharedPreferences.getInt("MyAge", 0);
        // An age of 0 means none is stored, and the field stays empty so pickAge starts from its
        // default.
        if (myAgeInt > 0)
            myAge.setText(Integer.toString(myAgeInt));

    }


    /**
     * Returns false when the recorder could not be prepared or started.
     */
    public static boolean recordStart(String outputFilePath) {
        try {
            // Releases any earlier recorder before creating a new one.
            releaseRecorder();

            File outFile = new File(outputFilePath);
            if (outFile.exists()) {
                // The old file is deleted first, so a failed start leaves no earlier voice behind.
                outFile.delete();
            }

            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(outputFilePath);

            mediaRecorder.prepare();
            mediaRecorder.start();
            // The first getMaxAmplitude call after start resets the peak, so the reading in
            // recordStop covers only this recording.
            maxAmplitude = mediaRecorder.getMaxAmplitude();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Reads the peak before stopping, since the recorder stops sampling once stopped; the recorder
     * itself is released only by the next recordStart or onDestroy.
     */
    public static void recordStop() {
        if (mediaRecorder != null) {
            try {
                maxAmplitude = mediaRecorder.getMaxAmplitude();
                mediaRecorder.stop();
            }

            catch (Exception e) {

            }
        }
    }

    /**
     * Replaces any earlier player and swaps the play and stop buttons while playback runs.
     */
    public static void playStart(String filePath) {
        try {
            releasePlayer();

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(new OnCompletionListener() {

                public void onCompletion(MediaPlayer mp) {
                    // Restores the play button when playback reaches the end without Stop being
                    // pressed.
                    buttonStop.setVisibility(View.INVISIBLE);
                    buttonPlay.setVisibility(View.VISIBLE);
                }
            });
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            mediaPlayer.start();

            buttonStop.setVisibility(View.VISIBLE);
            buttonPlay.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            // On failure the buttons keep their previous state.
            e.printStackTrace();

        }
    }

    public static void playStop() {
          if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }

    private static void releaseRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    private static void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


    /**
     * Releases the recorder and player and closes the record dialog, so neither media objects nor
     * a window outlive the activity.
     */
    protected void onDestroy() {

        super.onDestroy();
        releasePlayer();
        releaseRecorder();
        voice_record_dialog.dismiss();
        // The binding is registered in onCreate, whether or not the connection has arrived.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            bound = false;
            Log.d("DEBUG", "Destroy myActivity");
        }
    }
}
