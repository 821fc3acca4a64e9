/*
 * Builds and posts a grouped notification. Its id comes from the title, its body is msgs
 * reformatted for display, and tapping it opens MainActivity. An extra refresh action, built by
 * getPendingIntent, reopens MainActivity with is_sync set to 1.
 */
package com.jl.android.mybolt.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;

import com.jl.android.mybolt.MainActivity;
import com.jl.android.mybolt.R;

public class NotificationHelper {

    //add constants for our group keys:
    static final String GROUP_KEY_BOLT = "group_key_bolt";

    // Call this to notify user.
    public static void notifyme(Context mContext, String title, String msgs) {
        // The id is the integer after the first three characters of the title. For example,
        // "No.42" gives 42. A shorter title, or a non-numeric rest, makes substring or parseInt
        // throw. A repeated id replaces the earlier notification.
        int mNotificationId = Integer.parseInt(title.substring(3));

        Intent viewIntent = new Intent(mContext, MainActivity.class);
        // Request code 0 keeps this tap intent apart from the refresh intent, which uses code 1.
        // Extras are ignored when PendingIntents are matched, so the same code would make the two
        // share one PendingIntent.
        PendingIntent viewPendingIntent = PendingIntent.getActivity(mContext, 0, viewIntent, 0);
        // '#' becomes two spaces and ';' becomes a line break, so "a#b;c" shows "a  b" with "c" on
        // the next line. BigTextStyle lets these lines expand.
        String txt=msgs.replace("#","  ");
        String txt2=txt.replace(";","\n");


        NotificationCompat.Builder notificationBuilder =
                (NotificationCompat.Builder) new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(txt2)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(txt2))
                        .setGroup(GROUP_KEY_BOLT)
                        .setContentIntent(viewPendingIntent)
                        .addAction(R.drawable.ic_refresh_white, mContext.getString(R.string.refresh_data), getPendingIntent(mContext));

        // ContextCompat.getColor is used from API 23 onward, and older versions fall back to
        // Resources.getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            notificationBuilder.setColor(ContextCompat.getColor(mContext,R.color.colorPrimary));
        }
        else{

            notificationBuilder.setColor(mContext.getResources().getColor(R.color.colorPrimary));
        }

        // Gets an instance of the NotificationManager service

        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(mContext);

        // Builds the notification and issues it.
        notificationManager.notify(mNotificationId, notificationBuilder.build());
    }


    public static PendingIntent getPendingIntent(Context mContext) {
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.putExtra("is_sync", 1);
        // FLAG_UPDATE_CURRENT makes an existing PendingIntent with request code 1 take this
        // intent's extras rather than keep older ones.
        PendingIntent pintent = PendingIntent.getActivity(mContext, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pintent;
    }
}
