/*
 * Turns a past Date into a relative "ago" phrase. It measures the elapsed milliseconds and steps
 * up from minutes to years, returning at the first unit whose next larger unit counts below one.
 * Each unit's singular and plural suffixes come from string resources through the context that
 * format stores. The private helpers read that stored context, so format must set it before any of
 * them runs.
 */
package com.jl.android.mybolt.utils;

import android.content.Context;

import com.jl.android.mybolt.R;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TimeStampFormatter {

    /**
     * Overwritten on every format call and read by the unit helpers, so it holds whichever context
     * was passed last.
     */
    private Context mContext;

    public TimeStampFormatter() {
        // Do nothing
    }

    public String format(Context context, Date updatedAt) {
        mContext = context;

        // A future date gives a negative value, which is below every threshold, so it yields the
        // just-now string.
        long millisFromNow = getMillisFromNow(updatedAt);

        final long minutes = TimeUnit.MILLISECONDS.toMinutes(millisFromNow);
        if (minutes < 1) {
            // 0 to 59 seconds ago
            return mContext.getString(R.string.just_now);
        }

        final long hours = TimeUnit.MILLISECONDS.toHours(millisFromNow);
        if (hours < 1) {
            // 1 to 59 mins ago
            return formatMinutes(minutes);
        }

        final long days = TimeUnit.MILLISECONDS.toDays(millisFromNow);
        if (days < 1) {
            // 1 to 23 hours ago
            return formatHours(hours);
        }

        // Weeks, months and years are all whole days divided by 7, 30 and 365, so a month here is
        // 30 days. At 28 days, weeks is 4 and months is 0, giving formatWeeks(4).
        final long weeks = TimeUnit.MILLISECONDS.toDays(millisFromNow) / 7;
        if (weeks < 1) {
            // 1 to 6 days ago
            return formatDays(days);
        }

        // For 45 days, weeks is 6, months is 1 and years is 0, so the result comes from
        // formatMonths(1).
        final long months = TimeUnit.MILLISECONDS.toDays(millisFromNow) / 30;
        if (months < 1) {
            // 1 to 4 weeks ago
            return formatWeeks(weeks);
        }

        final long years = TimeUnit.MILLISECONDS.toDays(millisFromNow) / 365;
        if (years < 1) {
            // less than a year ago
            return formatMonths(months);
        }

        // a year or more ago
        return formatYears(years);
    }



    private long getMillisFromNow(Date updatedAt) {
        long updatedAtMillis = updatedAt.getTime();
        long nowMillis = System.currentTimeMillis();

        return nowMillis - updatedAtMillis;
    }

    private String formatMinutes(long minutes) {
        String minute = mContext.getString(R.string.minute_ago);
        String minutes_ = mContext.getString(R.string.minutes_ago);
        return format(minutes, minute, minutes_);
    }

    private String formatHours(long hours) {
        String hour = mContext.getString(R.string.hour_ago);
        String hours_ = mContext.getString(R.string.hours_ago);
        return format(hours, hour, hours_);
    }

    private String formatDays(long days) {
        String day = mContext.getString(R.string.day_ago);
        String days_ = mContext.getString(R.string.days_ago);
        return format(days, day, days_);
    }

    private String formatWeeks(long weeks) {
        String week = mContext.getString(R.string.week_ago);
        String weeks_ = mContext.getString(R.string.weeks_ago);
        return format(weeks, week, weeks_);
    }

    private String formatMonths(long months) {
        String month = mContext.getString(R.string.month_ago);
        String months_ = mContext.getString(R.string.months_ago);
        return format(months, month, months_);
    }

    private String formatYears(long years) {
        String year = mContext.getString(R.string.year_ago);
        String years_ = mContext.getString(R.string.years_ago);
        return format(years, year, years_);
    }

    /**
     * The count is joined straight onto the suffix with no separator, so any space must live in
     * the resource string. Only an amount of exactly 1 takes the singular, so 1 uses minute_ago
     * and 5 uses minutes_ago.
     */
    private String format(long amount, String singular, String plural) {
        return amount == 1 ? amount + singular : amount + plural;
    }
}
