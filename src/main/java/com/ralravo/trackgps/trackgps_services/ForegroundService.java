/*
 * Keeps the process in the foreground by posting an ongoing notification each time the service is
 * started. onStartCommand chooses the path by platform level. From Android O on,
 * startMyOwnForeground first registers a notification channel and builds the notification against
 * it. On older levels, getNotification builds one without a channel. Both paths pass the same
 * fixed id from getNotificationId to startForeground, so repeated starts update a single
 * notification instead of adding new ones.
 */
package com.ralravo.trackgps.trackgps_services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

    public class ForegroundService extends Service {


        /**
         * Shared by both notification paths; startForeground requires a nonzero id.
         */
        private static final int NOTIFICATION_ID = 319315687;

        /**
         * Returning null means the service cannot be bound, so it only runs through startService.
         */
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @RequiresApi(api = Build.VERSION_CODES.ECLAIR)
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from API 26 (O), so the channel-based builder is used
        // only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        }
        else {
            startForeground(this.getNotificationId(), this.getNotification());
        }
        System.out.println("ForegroundService iniciado");
        // START_STICKY has the system recreate the service after its process is killed and call
        // onStartCommand again, possibly with a null intent, which this method never reads.
        return Service.START_STICKY;
    }

        @RequiresApi(api = Build.VERSION_CODES.O)
        private void startMyOwnForeground() {
            String NOTIFICATION_CHANNEL_ID = "com.ralravo.trackgps.trackgps";
            String channelName = "TrackGPS";
            // The channel must be registered before a notification that names its id is posted;
            // creating it again with the same id on later starts does not duplicate it.
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            // Decoded again on every start, since nothing caches the bitmap between calls.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder.setOngoing(true)
                    .setSmallIcon(R.drawable.icono_notif_fg_peq)
                    .setLargeIcon(bitmap)
                    .setContentTitle(getString(R.string.texto_notif_fg))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setAutoCancel(false)
                    .setWhen(System.currentTimeMillis())
                    .build();
            startForeground(this.getNotificationId(), notification);
        }


        private int getNotificationId() {
            return NOTIFICATION_ID;
        }

        private Notification getNotification() {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,new Intent(), 0);
            builder.setContentIntent(pendingIntent);
            builder.setContentTitle(getString(R.string.texto_notif_fg));
            builder.setSmallIcon(R.drawable.icono_notif_fg_peq);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher);
            builder.setLargeIcon(bitmap);
            builder.setOngoing(true);
            builder.setAutoCancel(false);
            builder.setWhen(System.currentTimeMillis());
            return builder.build();

        }

}
