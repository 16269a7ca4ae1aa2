package se.quaveren.kabooom;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
