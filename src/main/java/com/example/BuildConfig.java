package com.example;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "example.studio.bramblecode";
  public static final String BUILD_TYPE = "release";
  public static final String GEMINI_API_KEY = "none";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "1.6";
}
