/*
 * Runs one fetch for each start command. When a connection is present, it launches ServiceAsync on
 * the shared AsyncTask thread pool with the three page addresses, passing itself as context with
 * code 100. It then calls stopSelf right away, while the task it started keeps running on its own
 * thread.
 */
package com.jl.android.mybolt.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.jl.android.mybolt.ServiceAsync;
import com.jl.android.mybolt.utils.ConnectionDetector;

public class BackgroundService extends Service {
    private static int ACTIVITY_CODE = 100;
    private boolean isRunning;
    private Context context;
    private Thread backgroundThread;
    private Boolean isInternetPresent = false;
    private ConnectionDetector cd;

    private final String URL = "https://www.bolt.id/my-bolt";
    private final String URLPOST = "https://www.bolt.id/my-bolt.login";
    private final String URLINFO = "https://www.bolt.id/my-bolt-info-layanan";

    public BackgroundService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        this.context = this;
        this.isRunning = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        cd = new ConnectionDetector(this);
        isInternetPresent = cd.isConnectingToInternet();

        if (isInternetPresent) {
            // The addresses reach ServiceAsync as its execute arguments in this order.
            // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of waiting
            // on the default serial executor.
            new ServiceAsync(this, ACTIVITY_CODE).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URL, URLPOST, URLINFO);
        }

        // destroy service
        stopSelf();

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
