package com.dortabex.android.roe;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
