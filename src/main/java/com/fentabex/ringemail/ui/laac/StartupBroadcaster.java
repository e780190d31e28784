/*
 * A broadcast receiver that, on any intent it receives, logs the call and starts the
 * PushClientSvc15 service with the boolean extra "autoStart" set to true.
 */
package com.fentabex.ringemail.ui.laac;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fentabex.pushclient.android.entry.PushClientSvc15;

public class StartupBroadcaster extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	Tracer.d("StartupBroadcaster.onReceive()");
        Intent i = new Intent(context, PushClientSvc15.class);
        i.putExtra("autoStart", true);
        context.startService(i);
    }
}
