package com.sylarix.pocketfishdom;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
