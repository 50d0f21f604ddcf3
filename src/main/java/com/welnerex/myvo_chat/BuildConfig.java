package com.welnerex.myvo_chat;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
