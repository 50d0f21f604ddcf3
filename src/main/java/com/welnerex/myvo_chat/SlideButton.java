/*
 * A horizontally mirrored SeekBar works as a press-and-slide record control. A touch down on the
 * thumb starts a long-press timer; when it fires, the bar is enabled and START_RECORD is reported.
 * Release reports DELETE_RECORD if the bar was slid past 70, STOP_RECORD otherwise, or SHORT_PRESS
 * if the timer never fired. It then cancels the timer, resets progress to 0 and disables the bar.
 * Every action goes to the SlideButtonListener, which must be set before any touch.
 */
package com.welnerex.myvo_chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.SeekBar;

public class SlideButton extends SeekBar {
	private SlideButtonListener listener;
	private Drawable thumb;
	/**
	 * Set only by the long-press runnable and cleared on every release.
	 */
	private Boolean isLongPressed = false;

	public static final int ACTION_START_RECORD = 1;
	public static final int ACTION_STOP_RECORD = 2;
	public static final int ACTION_DELETE_RECORD = 3;
	public static final int ACTION_SHORT_PRESS = 4;

	public SlideButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // disabled until a long press
        this.setEnabled(false);

    }

	@Override
	public void setThumb(Drawable thumb) {
	    super.setThumb(thumb);
	    // The thumb is kept so onTouchEvent can hit-test touch-down positions.
	    this.thumb = thumb;
	}

	@Override
	protected void onDraw(Canvas canvas) {
	  float px = this.getWidth() / 2.0f;
	  float py = this.getHeight() / 2.0f;
	  // Flipping the canvas around its center draws the progress growing from right to left.
	  canvas.scale(-1, 1, px, py);
	  super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    // The x coordinate is mirrored to match the flipped drawing; with width 200, a touch at x
	    // 50 is treated as 150.
	    event.setLocation(this.getWidth()-event.getX(),event.getY());

	    if (event.getAction() == MotionEvent.ACTION_DOWN) {
	        // A press outside the thumb returns false, so the view receives none of the rest of
	        // that gesture.
	        if (!thumb.getBounds().contains( (int)event.getX() ,(int)event.getY() )){
	            return false;
	        }
	    	/* Handle long press action*/
			handler.postDelayed(mLongPressed, ViewConfiguration.getLongPressTimeout());
	    	// drop through to super to handle motion event
	        super.onTouchEvent(event);

	    } else if (event.getAction() == MotionEvent.ACTION_UP) {
	    	if(isLongPressed == true) {
	    		// Release after a long press: progress 80 gives DELETE_RECORD and progress 40
	    		// gives STOP_RECORD.
	    		if(this.getProgress() > 70) {
	    			handleSlide(ACTION_DELETE_RECORD);
	    		} else {
	    			handleSlide(ACTION_STOP_RECORD);
	    		}
	    		this.setProgress(0);
	    	} else {
	    		handleSlide(ACTION_SHORT_PRESS);
	    		this.setProgress(0);
	    	}
	    	isLongPressed = false;
	    	// Removing the pending runnable stops a short press from starting a recording after
	    	// release.
	    	handler.removeCallbacks(mLongPressed);
	    	this.setEnabled(false);
	    }
	// other events go to super
	    else {
	        super.onTouchEvent(event);
	    }

	    return true;
	}

	/* Handle long press action*/
	final Handler handler = new Handler();
	Runnable mLongPressed = new Runnable() {
	    @Override
	    public void run() {
	    	isLongPressed  = true;
	    	SlideButton.this.setEnabled(true);
	    	handleSlide(ACTION_START_RECORD);
	    }
	};

	private void handleSlide(int action) {
        listener.handleSlide(action);
	}

	public void setSlideButtonListener(SlideButtonListener listener) {
        this.listener = listener;
    }
}
