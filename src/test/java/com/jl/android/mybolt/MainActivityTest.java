/*
 * Checks what MainActivity shows on start, with and without a stored account, and that starting it
 * schedules the repeating background sync.
 */
package com.jl.android.mybolt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jl.android.mybolt.services.AlarmReceiver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class MainActivityTest extends AppTest {

    @Test
    public void startWithoutAccountsShowsEmptyViewAndSchedulesSync() {
        MainActivity activity = startMain(null);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        // With no accounts the list area is hidden and the empty view takes its place.
        assertEquals(View.GONE, activity.findViewById(R.id.swipe_refresh_layout).getVisibility());
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        // The interval is 12 hours, 12 * 60 * 60 * 1000 = 43,200,000 ms between syncs, and each
        // alarm is delivered to AlarmReceiver.
        assertEquals(12 * 60 * 60 * 1000L, alarm.getIntervalMs());
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void startShowsSavedAccountAsCard() {
        // Stored value text separates services with ';' and key from value with '#'; the card
        // turns this into one line per service.
        saveAccount(MSISDN, "rahasia", "Halo, Budi Santoso", "Paket#Unlimited;Kuota#10 GB");

        MainActivity activity = startMain(null);

        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        View card = list.getChildAt(0);
        assertEquals(MSISDN, text(card, R.id.tv_msisdn));
        // The stored greeting prefix is dropped and the name is upper-cased.
        assertEquals("BUDI SANTOSO", text(card, R.id.tv_name));
        assertEquals("Paket\t\tUnlimited\nKuota\t\t10 GB", text(card, R.id.tv_value));
        // The row was written moments before, so its updated_at is under a minute old.
        assertEquals("Latest update: just now", text(card, R.id.tv_latest_update));
    }
}
