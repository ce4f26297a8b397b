package jibe.p3.star;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
