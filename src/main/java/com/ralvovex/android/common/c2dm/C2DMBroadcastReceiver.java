package com.ralvovex.android.common.c2dm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Base class for C2D message receiver.
 * 
 * Delegates the work to the Receiver service returned by getReceiver().
 */
public abstract class C2DMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
            Receiver.runIntentInService(context, intent, getReceiver());
            setResult(Activity.RESULT_OK, null /* data */, null /* extra */);
    }
    
    protected abstract Class<? extends Receiver> getReceiver();
}
