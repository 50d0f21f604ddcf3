package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the crash reporter's start-up call: it starts nothing and reports nothing.
 */
public class Fabric {
	public static void with(Context context, Object... kits) {
	}
}
