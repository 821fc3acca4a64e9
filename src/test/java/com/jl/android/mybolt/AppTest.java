package com.jl.android.mybolt;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jl.android.mybolt.model.Bolt;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import site.BoltSite;

/** Starts the site stand-in with no accounts, and lets the app run as a phone without Chrome. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String MSISDN = "0812345678";
    protected BoltSite site;

    @Before
    public void startSite() throws Exception {
        site = BoltSite.start();
        forgetSnackbars();
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
    }

    /**
     * Snackbars queue in one manager per process, which outlives the screen and the test that showed them;
     * a snackbar queued behind one of those is held only weakly and lost to any garbage collection.
     */
    protected static void forgetSnackbars() throws Exception {
        Field manager = Class.forName("android.support.design.widget.SnackbarManager").getDeclaredField("sSnackbarManager");
        manager.setAccessible(true);
        manager.set(null, null);
    }

    protected static MainActivity startMain(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    protected static void saveAccount(String msisdn, String password, String name, String value) {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.createBolt(new Bolt(msisdn, password, name, value));
        db.closeDB();
    }

    /** Runs the main looper until done holds, while the app's AsyncTasks work on their own threads. */
    protected static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** The text of the snackbar that the activity's coordinator layout shows, or null. */
    protected static String snackbar(Activity activity) {
        View text = activity.findViewById(R.id.coordinatorLayout).findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    protected static void setNetwork(NetworkInfo network) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(network);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
