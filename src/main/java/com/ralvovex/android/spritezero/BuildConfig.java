package com.ralvovex.android.spritezero;

public final class BuildConfig
{
    public final static boolean DEBUG = true;
}
