package com.daltefen.muudz;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
