/*
 * Builds and posts a notification when its broadcast arrives, taking the ticker, title, text and
 * notification id from the intent's extras.
 */
package com.selvodex.dygame_plugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class LocalNotiReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        NotificationManager notification_manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder builder;
        // Channels exist only from Android O; creating the same channel id again on later
        // broadcasts leaves the existing channel as it is.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            notification_manager.createNotificationChannel(new NotificationChannel("LocalNoti", "LocalNoti", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, "LocalNoti");
        }else{
            builder = new Notification.Builder(context);
        }

        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setTicker(intent.getStringExtra("TikerMsg"))
                .setContentTitle(intent.getStringExtra("Title"))
                .setContentText(intent.getStringExtra("Msg"))
                .setAutoCancel(true);

        // 누르면 게임을 열고 알림은 사라진다.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // With no launch intent the notification is still posted, only without a tap action.
        if( launch != null ) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }

        // A missing id extra posts under 0, so such notifications replace each other.
        notification_manager.notify(intent.getIntExtra("id", 0), builder.build());
    }
}
