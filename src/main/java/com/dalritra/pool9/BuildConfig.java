package com.dalritra.pool9;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
