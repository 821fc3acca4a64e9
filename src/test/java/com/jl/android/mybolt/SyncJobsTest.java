/*
 * Checks the sync paths that refresh every saved account at once: pull to refresh, a start intent
 * carrying is_sync, and the alarm that starts BackgroundService. It also checks the two menu items
 * that depend on the network. Each sync test stores two accounts whose values differ from what
 * BoltSite now lists. A successful update therefore shows up as a changed value and one
 * notification per account.
 */
package com.jl.android.mybolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;

import com.jl.android.mybolt.services.BackgroundService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

public class SyncJobsTest extends AppTest {

    private static final String OTHER = "0898765432";
    private final Application app = RuntimeEnvironment.getApplication();
    private final DatabaseHelper db = new DatabaseHelper(app);

    private ShadowNotificationManager notificationManager() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * The first account gains a second service and the second account changes value, so both rows
     * differ after a successful sync.
     */
    private void saveTwoAccountsChangedOnSite() {
        saveAccount(MSISDN, "rahasia", "Halo, Budi Santoso", "Kuota#10 GB");
        saveAccount(OTHER, "sandi", "Halo, Sri Wahyuni", "Kuota#2 GB");
        site.putAccount(MSISDN, "rahasia", "Budi Santoso", new String[]{"Kuota", "7 GB"}, new String[]{"Aktif", "30 hari"});
        site.putAccount(OTHER, "sandi", "Sri Wahyuni", new String[]{"Kuota", "1 GB"});
    }

    private static void pullToRefresh(MainActivity main) throws Exception {
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout);
        // setRefreshing does not call the listener, so the listener is pulled from the layout's
        // private field and called by hand, as a user's pull would call it.
        swipe.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // The app turns the spinner off when its sync ends, which marks the point at which to
        // check results.
        waitFor(() -> !swipe.isRefreshing());
    }

    @Test
    public void pullToRefreshUpdatesAndNotifiesEveryAccount() throws Exception {
        saveTwoAccountsChangedOnSite();
        pullToRefresh(startMain(null));

        assertEquals("Kuota#7 GB;Aktif#30 hari", db.getBoltByMsisdn(MSISDN).getValue());
        assertEquals("Kuota#1 GB", db.getBoltByMsisdn(OTHER).getValue());
        // One notification is posted per account.
        assertEquals(2, notificationManager().size());
        // The notification id is the number without its first three digits: "0812345678" gives
        // 2345678.
        Notification notification = notificationManager().getNotification(Integer.parseInt(MSISDN.substring(3)));
        assertEquals(MSISDN, notification.extras.getString(Notification.EXTRA_TITLE));
        // Notification text puts two spaces between key and value and a newline between services,
        // unlike the card's tabs.
        assertEquals("Kuota  7 GB\nAktif  30 hari", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        Intent refresh = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), refresh.getComponent().getClassName());
        // The action reopens MainActivity with is_sync set to 1, which the test below shows starts
        // a sync at once.
        assertEquals(1, refresh.getIntExtra("is_sync", 0));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pullToRefreshSkipsFailingPagesAndEmptiesInfoOfAccountWithoutServices() throws Exception {
        saveTwoAccountsChangedOnSite();
        MainActivity main = startMain(null);
        // Each case fails one page for the whole run, and the stored value and notification count
        // must stay unchanged.
        Object[][] failures = {{site.dropped, "/my-bolt"}, {site.maintenance, "/my-bolt"}, {site.maintenance, "/my-bolt-info-layanan"}};
        for (Object[] failure : failures) {
            ((Set<String>) failure[0]).add((String) failure[1]);
            pullToRefresh(main);
            ((Set<String>) failure[0]).clear();
            // Only the first account is checked in each case; a failed page leaves its stored
            // value as it was saved.
            assertEquals("Kuota#10 GB", db.getBoltByMsisdn(MSISDN).getValue());
            assertEquals(0, notificationManager().size());
        }

        // The second account now lists no services, so its value is emptied while the first
        // account still updates.
        site.putAccount(OTHER, "sandi", "Sri Wahyuni");
        pullToRefresh(main);
        assertEquals("", db.getBoltByMsisdn(OTHER).getValue());
        assertEquals("Kuota#7 GB;Aktif#30 hari", db.getBoltByMsisdn(MSISDN).getValue());
    }

    @Test
    public void startedWithIsSyncRefreshesAtOnce() throws Exception {
        saveTwoAccountsChangedOnSite();
        MainActivity main = startMain(new Intent(app, MainActivity.class).putExtra("is_sync", 1));
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout);

        // The spinner is already on when setup returns, before any looper work runs.
        assertTrue(swipe.isRefreshing());
        waitFor(() -> !swipe.isRefreshing());
        assertEquals("Kuota#1 GB", db.getBoltByMsisdn(OTHER).getValue());
    }

    @Test
    public void alarmStartsBackgroundSyncOnlyWhenOnline() throws Exception {
        saveTwoAccountsChangedOnSite();
        startMain(null);
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // While offline, firing the alarm must start no service.
        setNetwork(null);
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        // A connected mobile network counts as online for the alarm.
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), service.getComponent().getClassName());

        // The service is run by hand with flags 0 and start id 1, because Robolectric only records
        // that it was started.
        Robolectric.buildService(BackgroundService.class, service).create().startCommand(0, 1);
        // Two notifications mean both accounts were synced.
        waitFor(() -> notificationManager().size() == 2);
        assertEquals("Kuota#7 GB;Aktif#30 hari", db.getBoltByMsisdn(MSISDN).getValue());
    }

    @Test
    public void websiteMenuOpensSiteOnlyWhenOnline() {
        MainActivity main = startMain(null);
        shadowOf(main).clickMenuItem(R.id.ic_website);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The test starts online, so the first tap opens the site.
        assertEquals(Uri.parse("http://www.bolt.id"), intent.getData());

        setNetwork(null);
        shadowOf(main).clickMenuItem(R.id.ic_website);
        shadowOf(Looper.getMainLooper()).idle();
        // While offline, the tap starts nothing and explains why in a snackbar.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.no_internet_connection), snackbar(main));
    }

    @Test
    public void routerMenuOpensRouterPageOnlyOnWifi() {
        MainActivity main = startMain(null);
        shadowOf(main).clickMenuItem(R.id.ic_setting_router);
        shadowOf(Looper.getMainLooper()).idle();
        // The starting network is not Wi-Fi, so the router page is refused.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.no_wifi_connection), snackbar(main));

        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        shadowOf(main).clickMenuItem(R.id.ic_setting_router);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Only on Wi-Fi does the menu open the router's local address.
        assertEquals(Uri.parse("http://192.168.1.1"), intent.getData());
    }
}
