/*
 * Shows a download dialog with a progress bar. setMaxValue takes effect when the view is created.
 * setProgress needs that view and takes the amount still left.
 */
package com.welnerex.myvo_chat;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

public class DownloadProgress extends DialogFragment {
	
	Context context;
	ProgressBar progBar;
	int maxValue;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.download_progress, container);
        context = getActivity().getApplicationContext();
        progBar = (ProgressBar) v.findViewById(R.id.progressBar);
        // A max of 0 keeps the bar's default maximum.
        if(maxValue>0){
        	progBar.setMax(maxValue);
        }
        return v;
    }
	
	public void setMaxValue(int max){
		maxValue = max;
	}
	
	/**
	 * Example: with max 10 and left 3, the bar shows 7.
	 */
	public void setProgress(int left){
		progBar.setProgress(progBar.getMax()-left);
	}

}
