/*
 * Drives one recording. The first press of the button starts MediaRecorder into a path from
 * ChatActivity.getMediaFilePath. The second press stops it, returns the path and finishes. A null
 * recorder marks the idle state.
 */
package com.welnerex.myvo_chat;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

/**
 * Records a video from the camera into ChatActivity's path for a video message: the button
 * starts, then stops the recording, and the path goes back to ChatActivity as the extra
 * "video_path".
 */
public class VideoCapture extends Activity {

	private MediaRecorder mediaRecorder;
	private String videoPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_capture);
		final SurfaceView preview = (SurfaceView) findViewById(R.id.preview);
		final Button recordButton = (Button) findViewById(R.id.recordButton);
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mediaRecorder == null) {
					startRecord(preview);
					recordButton.setText(R.string.stop);
				} else {
					stopRecord();
				}
			}
		});
	}

	private void startRecord(SurfaceView preview) {
		videoPath = ChatActivity.getMediaFilePath(ChatMessage.type_video);
		mediaRecorder = new MediaRecorder();
		try {
			// MediaRecorder needs this order: sources, then output format, then encoders and
			// output file, then prepare and start.
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			mediaRecorder.setOutputFile(videoPath);
			mediaRecorder.setPreviewDisplay(preview.getHolder().getSurface());
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (Exception e) {
			// Any failure releases the recorder and finishes with no result set, so the caller
			// sees RESULT_CANCELED.
			e.printStackTrace();
			mediaRecorder.release();
			mediaRecorder = null;
			finish();
		}
	}

	private void stopRecord() {
		try {
			mediaRecorder.stop();
			setResult(RESULT_OK, new Intent().putExtra("video_path", videoPath));
		} catch (RuntimeException e) {
			// stop throws when nothing usable was recorded, for example right after start. No
			// result is set then, and the activity finishes as cancelled.
			e.printStackTrace();
		}
		mediaRecorder.release();
		mediaRecorder = null;
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases a recorder that is still running when the activity goes away without a second
		// press. After stopRecord the field is null, so the recorder is not released twice.
		if (mediaRecorder != null) {
			mediaRecorder.release();
		}
	}
}
