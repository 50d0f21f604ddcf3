/*
 * Shows a title-less dialog near the top of the screen with three image buttons and reports which
 * one was tapped. onCreateView wires all three buttons to this fragment's onClick. onClick maps
 * the tapped view's id to one of the three string constants, hands it to the host activity through
 * EditNameDialogListener, then dismisses the dialog.
 */
package com.welnerex.myvo_chat;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

public class AddChoice extends DialogFragment implements View.OnClickListener {
	
	public static final String ButtonGallary = "Button_gallery";
	public static final String ButtonCamera = "Button_camera";
	public static final String ButtonVideo = "Button_video";
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) { 	
		Window window = getDialog().getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
		
	    View v = inflater.inflate(R.layout.add_choice, container);
	    WindowManager.LayoutParams wlp = window.getAttributes();
	    
	    // With top-center gravity, y is an offset from the top edge, so the dialog sits 80 pixels
	    // below it, and an x of 0 keeps it horizontally centered.
	    wlp.x = 0;
	    wlp.y = 80;
	    window.setAttributes(wlp);
	    
	    ImageButton gallary	 =	(ImageButton)v.findViewById(R.id.Button_gallery);
	    gallary.setOnClickListener(this);
	    
	    ImageButton camera	 =	(ImageButton)v.findViewById(R.id.Button_camera);
	    camera.setOnClickListener(this);
	    
	    ImageButton video	 =	(ImageButton)v.findViewById(R.id.Button_video);
	    video.setOnClickListener(this);
	    
	    return v;
	  } 

	@Override
	public void onClick(View v) {
		// An id outside the three cases leaves this empty string, and it is still passed to the
		// activity.
		String button = "";
		switch (v.getId()) {
			case R.id.Button_gallery:
				button = ButtonGallary;
				break;
			case R.id.Button_camera:
				button = ButtonCamera;
				break;
			case R.id.Button_video:
				button = ButtonVideo;
				break;
			default:
				break;
			}
		// The cast needs the hosting activity to implement EditNameDialogListener; otherwise it
		// throws ClassCastException before the dialog is dismissed.
		EditNameDialogListener activity = (EditNameDialogListener) getActivity();
		activity.onFinishEditDialog(button);
	    this.dismiss();
	}
	
	public interface EditNameDialogListener {
		    void onFinishEditDialog(String button);
		}
}
