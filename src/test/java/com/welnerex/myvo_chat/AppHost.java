package com.welnerex.myvo_chat;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.media.MediaRecorder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device for the app under Robolectric: an e-mail account, a microphone and camera that
 * record, a media player that plays any file, and Connection_service created and bound as
 * Android does.
 */
class AppHost {
	static final byte[] RECORDING = "recorded sound".getBytes();

	final ServiceController<Connection_service> service;

	AppHost(String account) {
		Application app = RuntimeEnvironment.getApplication();
		// each test is a fresh device: receivers of an earlier test's activities go with it
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		Microphone.broken = false;
		shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		service = Robolectric.buildService(Connection_service.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Connection_service.class),
				service.get().onBind(null));
	}

	void close() {
		service.destroy();
	}

	/** Runs the main looper until the condition holds; fails after 10 seconds. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A microphone that hears a voice and writes what it recorded to the output file. */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		/** Set by a test: the microphone can't be had, as without its permission. */
		static boolean broken;

		@Implementation
		@Override
		protected void start() {
			if (broken) {
				throw new IllegalStateException("start failed");
			}
			super.start();
		}

		@Implementation
		protected int getMaxAmplitude() {
			return 9000;
		}

		@Implementation
		@Override
		protected void stop() {
			if (broken) {
				throw new IllegalStateException("not started");
			}
			super.stop();
			try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
				out.write(RECORDING);
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		}
	}
}
