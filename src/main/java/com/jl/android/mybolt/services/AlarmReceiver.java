/*
 * Reacts to a broadcast by starting BackgroundService, but only when ConnectionDetector reports an
 * internet connection at that moment; otherwise the broadcast is dropped.
 */
package com.jl.android.mybolt.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jl.android.mybolt.utils.ConnectionDetector;

public class AlarmReceiver extends BroadcastReceiver {
    private Boolean isInternetPresent = false;
    private ConnectionDetector cd;

    @Override
    public void onReceive(Context context, Intent intent) {
        //start your intent service here
        Intent myService = new Intent(context, BackgroundService.class);
        cd = new ConnectionDetector(context);
        isInternetPresent = cd.isConnectingToInternet();

        // With no connection no start is attempted, so nothing is fetched until the next broadcast
        // arrives.
        if (isInternetPresent) {
            context.startService(myService);
        }
    }
}
