/*
 * Posts a push notification that, when tapped, opens either PushAuthenticationActivity or
 * MainActivity, chosen by a boolean stored in shared preferences. The launch intent carries a
 * "push" extra set to true. On Android O and later, a high-importance channel is created and
 * assigned before the notification is posted.
 */
package com.cylalor.authcontrolmobilehl.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.cylalor.authcontrolmobilehl.MainActivity;
import com.cylalor.authcontrolmobilehl.R;
import com.cylalor.authcontrolmobilehl.push.PushAuthenticationActivity;

public class NotificationHelper {

    public static void showNotification(Context context) {

        Class activityClass;
        // The KEY_FG value in the "_" preferences file picks the target; a missing key counts as
        // false and opens MainActivity.
        if(context.getSharedPreferences("_", Context.MODE_PRIVATE).getBoolean("KEY_FG", false)) {
            activityClass = PushAuthenticationActivity.class;
        }else{
            activityClass = MainActivity.class;
        }

        Intent intent = new Intent(context, activityClass);
        intent.putExtra("push", true);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setAction(Intent.ACTION_MAIN);
        // CLEAR_TOP together with SINGLE_TOP reuses a running instance of the target activity
        // instead of stacking a new copy, and that instance then receives the intent through
        // onNewIntent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        // This resource channel id is only passed to the builder's constructor; on Android O and
        // later, setChannelId below replaces it with the fixed id.
        String NOTIFICATION_CHANNEL_ID = context.getString(R.string.default_notification_channel_id);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        mBuilder.setSmallIcon(R.drawable.ic_swivel_icon);
        mBuilder.setContentTitle(context.getString(R.string.app_name));
        mBuilder.setContentText("Push notification");


        mBuilder.setContentIntent(pendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            String channelId = "10002";

            NotificationChannel mChannel = new NotificationChannel(channelId,
                    "EXAMPLE VENDOR", importance);


            mBuilder.setChannelId(channelId);
            mNotificationManager.createNotificationChannel(mChannel);
        }
        // The fixed notification id 1 means each call replaces the previous notification instead
        // of adding another.
        mNotificationManager.notify(1, mBuilder.build());

    }
}
