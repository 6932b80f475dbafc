package com.melrerex.gaokao;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
