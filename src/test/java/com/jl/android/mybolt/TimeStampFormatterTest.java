/*
 * Checks the relative-time text at the edges of each unit, from just now up to years.
 */
package com.jl.android.mybolt;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.jl.android.mybolt.utils.TimeStampFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TimeStampFormatterTest {

    private static final long MINUTE = 60 * 1000L;
    private static final long DAY = 24 * 60 * MINUTE;

    private static String ago(long millis) {
        Context context = RuntimeEnvironment.getApplication();
        // The date lies millis before now, and the formatter reads the clock a moment later, so
        // the age only grows. That keeps exact-boundary cases such as ago(MINUTE) in the higher
        // unit.
        return new TimeStampFormatter().format(context, new Date(System.currentTimeMillis() - millis));
    }

    @Test
    public void picksLargestWholeUnitSingularOrPlural() {
        // Anything under a minute reads as just now, and 59 seconds leaves one second of slack.
        assertEquals("just now", ago(59 * 1000L));
        assertEquals("1 minute ago", ago(MINUTE));
        assertEquals("59 minutes ago", ago(59 * MINUTE + 30000));
        assertEquals("1 hour ago", ago(60 * MINUTE));
        assertEquals("23 hours ago", ago(DAY - MINUTE));
        assertEquals("1 day ago", ago(DAY));
        assertEquals("6 days ago", ago(7 * DAY - MINUTE));
        assertEquals("1 week ago", ago(7 * DAY));
        // Units divide and round down: 30 days minus a minute is about 4.28 weeks, shown as 4.
        // Months count as 30 days and years as 365, so 364.99 days gives 12 months.
        assertEquals("4 weeks ago", ago(30 * DAY - MINUTE));
        assertEquals("1 month ago", ago(30 * DAY));
        assertEquals("12 months ago", ago(365 * DAY - MINUTE));
        assertEquals("1 year ago", ago(365 * DAY));
        assertEquals("3 years ago", ago(3 * 365 * DAY));
    }
}
