/*
 * Shows the accounts stored in the local database as a list, or an empty view when there are none,
 * and lets the user add one through LoginActivity. A refresh, started by a swipe or at launch when
 * the is_sync extra is 1, runs a ServiceAsync task that fetches fresh data for each stored
 * account. That task calls back onTaskCompleted, which reloads the list from the database and
 * stops the refresh spinner. onCreate also schedules a repeating alarm to AlarmReceiver about
 * every twelve hours, and toolbar items open the website or the router page in a custom tab after
 * a connectivity check. getBoltData needs recyclerView, mSwipeRefreshLayout and emptyView, so it
 * only works once onCreate has looked them up.
 */
package com.jl.android.mybolt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jl.android.mybolt.adapter.BoltAdapter;
import com.jl.android.mybolt.model.Bolt;
import com.jl.android.mybolt.services.AlarmReceiver;
import com.jl.android.mybolt.utils.ConnectionDetector;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends AppCompatActivity implements OnTaskCompleted {

    private final String URL_WEBSITE = "http://www.bolt.id";
    /**
     * Local network address opened by the router menu item, and only while the active network is
     * Wi-Fi.
     */
    private final String URL_ROUTER = "http://192.168.1.1";
    private CoordinatorLayout coordinatorLayout;
    private LinearLayout emptyView;
    private ConnectionDetector cd;
    private Toolbar mToolbar;
    private CustomTabsIntent customTabsIntent;
    /**
     * Passed to ServiceAsync and echoed back through onTaskCompleted, so the callback can tell
     * which caller's refresh has finished.
     */
    private static int ACTIVITY_CODE = 101;
    private DatabaseHelper db;
    private FloatingActionButton fab;
    private RecyclerView recyclerView;
    private BoltAdapter boltAdapter;
    private ArrayList<Bolt> mBolts;
    private AdView mAdView;

    private final String URL = "https://www.bolt.id/my-bolt";
    private final String URLPOST = "https://www.bolt.id/my-bolt.login";
    private final String URLINFO = "https://www.bolt.id/my-bolt-info-layanan";

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private CustomTabsServiceConnection mCustomTabsServiceConnection;
    private CustomTabsSession mCustomTabsSession;
    private CustomTabsClient mClient;
    private boolean mCustomTabsBound;
    public static final String CUSTOM_TAB_PACKAGE_NAME = "com.android.chrome";
    private Boolean isInternetPresent = false;
    private Handler handler = new Handler();
    /**
     * Toggles the spinner: when idle it shows the spinner and starts a refresh, and when already
     * refreshing it only hides the spinner.
     */
    private final Runnable refreshing = new Runnable() {
        @Override
        public void run() {
            try {
                if (!mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(true);
                    refreshContent();
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        db = new DatabaseHelper(getApplicationContext());
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        emptyView = (LinearLayout) findViewById(R.id.empty_view);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        cd = new ConnectionDetector(getApplicationContext());
        // The ad is loaded once per creation, and onPause, onResume and onDestroy pause, resume
        // and release it.
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MainActivity.this, LoginActivity.class);
                // Launches LoginActivity with code 102, which differs from this activity's own 101
                // and from the 103 that onTaskCompleted also accepts.
                i.putExtra("activity_code", 102);
                startActivity(i);
            }
        });
        // The connection arrives asynchronously; on connect it warms up the browser and opens a
        // session, and on disconnect it drops the client.
        mCustomTabsServiceConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
                mClient = customTabsClient;
                mClient.warmup(0L);
                mCustomTabsSession = mClient.newSession(null);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                mClient = null;
            }
        };
        // The result says whether binding started, and onDestroy checks it before unbinding.
        mCustomTabsBound = CustomTabsClient.bindCustomTabsService(this, CUSTOM_TAB_PACKAGE_NAME, mCustomTabsServiceConnection);
        // Built once and reused by openUrl for every link, with the primary color as the toolbar
        // color and the page title shown.
        customTabsIntent = new CustomTabsIntent.Builder(mCustomTabsSession)
                .setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setShowTitle(true)
                .build();
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The swipe gesture already shows the spinner itself, so this listener only has to start
        // the refresh.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();
            }
        });
        // The list is filled from the database before any network work, and the alarm is scheduled
        // again on each creation; a matching PendingIntent replaces the earlier alarm rather than
        // adding a second one.
        getBoltData();
        syncData();
        // refresh right away when started with is_sync set
        int isSync = getIntent().getIntExtra("is_sync", 0);
        if (isSync == 1) {
            // Posted so it runs after the layout is attached; setRefreshing does not fire the
            // refresh listener, so refreshContent is called explicitly.
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                    refreshContent();
                }
            });
        }
    }

    private void syncData() {
        Intent alarmIntent = new Intent(this, AlarmReceiver.class);
        // Request code 0 and flags 0 give the same PendingIntent on each call, which is what lets
        // the alarm be replaced instead of duplicated.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);

        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // repeat roughly every 12 hours
        int interval = 1000 * 60 * 60 * 12;

        // The first trigger is the current time, so a sync fires at once; RTC_WAKEUP wakes the
        // device, and the system may shift inexact alarms to batch them.
        manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval, pendingIntent);
    }

    private void refreshContent() {
        // THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks instead of queueing it on
        // the serial default. ServiceAsync reads the three URLs by position: login page, login
        // form target, info page.
        new ServiceAsync(this, MainActivity.this, ACTIVITY_CODE).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URL, URLPOST, URLINFO);
    }

    /**
     * Called from onTaskCompleted once the task finishes, whatever its code.
     */
    private void onItemsLoadComplete() {
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.ic_website:
                openUrl(URL_WEBSITE);
                return true;
            case R.id.ic_setting_router:
                ConnectivityManager cm = (ConnectivityManager)
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                // ni is null when there is no active network, which falls through to the no-Wi-Fi
                // message.
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI) {
                    openUrl(URL_ROUTER);
                } else {
                    Snackbar snackbar = Snackbar
                            .make(coordinatorLayout, getString(R.string.no_wifi_connection), Snackbar.LENGTH_LONG);
                    snackbar.show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so views inflated by this activity pass through the font
        // library's wrapper.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAdView.resume();
        // Reloading here makes accounts added in LoginActivity appear on return.
        getBoltData();
    }

    @Override
    public void onPause() {
        mAdView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mAdView.destroy();
        // unbindService throws for a connection that was never bound, hence the flag check.
        if (mCustomTabsBound) {
            unbindService(mCustomTabsServiceConnection);
        }
        super.onDestroy();
    }

    private void getBoltData() {
        // With one or more rows, a new adapter is built over a fresh list and the list is shown;
        // with zero rows, the list is hidden and the empty view shown. The database is closed
        // after every read.
        int countData = db.getAllBolts().size();
        if (countData > 0) {
            mBolts = db.getAllBolts();
            boltAdapter = new BoltAdapter(mBolts);
            recyclerView.setAdapter(boltAdapter);
            boltAdapter.notifyDataSetChanged();
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            mSwipeRefreshLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        db.closeDB();
    }

    private void openUrl(String url) {
        // The connectivity result is stored in a field on each call before the URL is launched.
        isInternetPresent = cd.isConnectingToInternet();
        if (isInternetPresent) {
            customTabsIntent.launchUrl(MainActivity.this, Uri.parse(url));
        } else {
            Snackbar snackbar = Snackbar
                    .make(coordinatorLayout, getString(R.string.no_internet_connection), Snackbar.LENGTH_LONG);
            snackbar.show();
        }
    }

    @Override
    public void onTaskCompleted(int activityCode) {
        // Codes 101 and 103 both reload from the database; any other code only stops the spinner.
        if (activityCode == ACTIVITY_CODE) {
            getBoltData();
        } else if (activityCode == 103) {
            getBoltData();
        }

        onItemsLoadComplete();
    }
}
