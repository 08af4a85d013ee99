/*
 * Holds the custom C2D_MESSAGE permission name, built from the app package name.
 */
package com.ralvovex.android.spritezero;

public final class Manifest
{
    public final static class permission
    {
        public static final String C2D_MESSAGE = "com.ralvovex.android.spritezero.permission.C2D_MESSAGE";
    }
}
