/*
 * Base receiver whose handleSlide does nothing; subclasses override it to get SlideButton action
 * codes.
 */
package com.welnerex.myvo_chat;

public class SlideButtonListener{
	public void handleSlide(int action) {
	}
}
