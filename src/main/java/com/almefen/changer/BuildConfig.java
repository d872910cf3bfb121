package com.almefen.changer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.monte.change.voice.effects";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "comMonteChangeVoiceEffects";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "1.13";
}
