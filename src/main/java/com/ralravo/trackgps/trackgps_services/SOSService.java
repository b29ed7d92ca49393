/*
 * Runs one SOS send at a time on the IntentService worker thread. onHandleIntent registers a
 * NotificationReceiver for the response action, puts the service in the foreground with its
 * notification, and hands a ResponseBroadcaster to SOSController.sendSOS. Each listener callback
 * the controller makes becomes a local broadcast, which the registered receiver turns into
 * notification updates or an error toast. The volatile sosOngoing flag is written on the worker
 * thread and read in onStart, so start intents that arrive mid-send are rejected.
 */
package com.ralravo.trackgps.trackgps_services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.ralravo.trackgps.trackgps_comun.CommonExtras;
import com.ralravo.trackgps.trackgps_comun.SOSController;

/**
 * Servicio en background que recibe los SOS para enviar.
 * 
 */
public class SOSService extends IntentService {

    /**
     * Listener handed to the controller. It only broadcasts, so any local receiver of the response
     * action sees the same states the notification shows.
     */
    private final ResponseBroadcaster broadcaster = new ResponseBroadcaster(this);
    /**
     * Keeps one notification builder for the service's lifetime; it is registered only while
     * onHandleIntent runs.
     */
    private final NotificationReceiver notificationReceiver = new NotificationReceiver(this);
    private final SOSController controller = new SOSController(this);
    /**
     * Volatile because onStart reads it on the main thread while onHandleIntent sets and clears it
     * on the worker thread.
     */
    private volatile boolean sosOngoing = false;

    public SOSService() {
        super("com.ralravo.trackgps.trackgps_services.SOSService");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        if(intent != null) {
            /*No se admite recibir un SOS si hay uno en proceso.*/
            if(!sosOngoing) {
                // Queues the intent for onHandleIntent only when no send is running. A request
                // arriving mid-send is logged and dropped, not queued for later.
                super.onStart(intent, startId);
            } else {
                err("Ya se est\u00e1 enviando un SOS!!");
            }
        }
    }


    @Override
    protected void onHandleIntent(Intent i) {
        // Set on entry and cleared after the finally block, so the next start intent is accepted
        // once this call ends, whatever its outcome.
        sosOngoing = true;
        if (i != null) {
            log("Enviando SOS");
            PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().toString());
            wakeLock.acquire();
            try {

                // Must precede sendSOS, because local broadcasts are matched to receivers when
                // sent; broadcasts sent earlier would reach no notification receiver.
                LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(CommonExtras.SOSService.EXTRA_RESPONSE_ACTION));

                //La mejor manera en este caso es hacer que el sistema no pueda matar este servicio.

                this.startForeground(notificationReceiver.getNotificationId(), notificationReceiver.getNotification());
                // Blocks the worker thread until the controller returns. Its callbacks go through
                // the broadcaster, so notification updates run later on the main thread.
                controller.sendSOS(broadcaster);
                log("SOS enviado");
            } catch (Exception e) {
                // Exceptions from registering, going foreground or sending are only logged; no
                // error broadcast is sent from here.
                err(e.toString());
            } finally {
                // Unregistering happens in finally so the receiver never outlives one SOS run. It is
                // posted to the main thread, behind the pending local broadcasts, so the receiver
                // still gets the last state (finished or error).
                new Handler(getMainLooper()).post(new Runnable() {
                    public void run() {
                        LocalBroadcastManager.getInstance(SOSService.this).unregisterReceiver(notificationReceiver);
                    }
                });
                // Released in the same finally, right after the unregister is posted.
                wakeLock.release();
            }
        }
        sosOngoing = false;
    }

    private void log(String string) {
        Log.d(getClass().getName(), string);
    }
    private void err(String string) {
        Log.e(getClass().getName(), string);
    }

    /**
     * Clase interna del servicio. Muestra el estado del SOS que se intenta
     * enviar en una notificacion.
     */
    private static class NotificationReceiver extends SOSAbstractReceiver {

        private final NotificationCompat.Builder builder;
        /**
         * The same ID is used for startForeground and for every notify and cancel, so updates
         * replace the foreground notification instead of adding new ones.
         */
        private static final int NOTIFICATION_ID = 919141115;

        public NotificationReceiver(Context c) {
            super(c);
            builder = new NotificationCompat.Builder(c);
        }

        /**
         * Builds the initial notification: ongoing, not auto-cancelled, a determinate bar at 0 of
         * 100, and a PendingIntent wrapping an empty Intent as its content action.
         */
        private Notification getNotification() {
            PendingIntent intent = PendingIntent.getActivity(getContext(), 0,
                    new Intent(), 0);
            builder.setContentIntent(intent);
            builder.setContentTitle(getContext().getString(R.string.texto_notif_sos));
            builder.setSmallIcon(R.drawable.icono_notif_sos_peq);
            Bitmap icon = BitmapFactory.decodeResource(getContext().getResources(),
                    R.drawable.ic_launcher);
            builder.setLargeIcon(icon);
            builder.setOngoing(true);
            builder.setAutoCancel(false);
            builder.setProgress(100, 0, false);
            builder.setWhen(System.currentTimeMillis());
            return builder.build();
        }

        private int getNotificationId() {
            return NOTIFICATION_ID;
        }


        @Override
        public void onSOSStarted(String msg) {
            // The start state is shown as progress 0, with the start message as the title.
            onSOSProgress(0, msg);
        }

        @Override
        public void onSOSProgress(int p, String msg) {
            // Only the title, bar and time change; icons and flags set in getNotification stay on
            // the shared builder. For example, p = 40 draws the bar at 40 of 100.
            builder.setContentTitle(msg);
            builder.setProgress(100, p, false);
            builder.setWhen(System.currentTimeMillis());
            NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }

        @Override
        public void onSOSFinished(String msg) {
            // Draws the full bar and then cancels by ID at once, so the finished state is removed
            // right away.
            onSOSProgress(100, msg);
            NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFICATION_ID);
        }

        /**
         * On error the notification is left as it is; the message is shown only in the toast.
         */
        @Override
        public void onSOSError(String msg) {
            //El mensaje de error es visible por un toast.
            Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clase interna del servicio. Mantiene un broadcaster para indicar al listener
     * el estado del SOS que se intenta enviar.
     */
    private class ResponseBroadcaster implements SOSController.Listener {

        private final Context c;

        private ResponseBroadcaster(Context c) {
            this.c = c;
        }

        @Override
        public void onSOSStarted(String msg) {
            // Each callback builds an intent with the response action, the type for that callback
            // and the message; only progress adds the percentage.
            Intent i = new Intent(CommonExtras.SOSService.EXTRA_RESPONSE_ACTION);
            i.putExtra(CommonExtras.SOSService.EXTRA_RESPONSE_TYPE, CommonExtras.SOSService.EXTRA_RESPONSE_SOS_STARTED);
            i.putExtra(CommonExtras.SOSService.EXTRA_RESPONSE_PARAM_MESSAGE, msg);
            broadcastResponse(i);
        }

        @Override
        public void onSOSFinished(String msg) {
            Intent i = new Intent(CommonExtras.SOSService.EXTRA_RESPONSE_ACTION);
            i.putExtra(CommonExtras.SOSService.EXTRA_RESPONSE_TYPE, CommonExtras.SOSService.EXTRA_RESPONSE_SOS_FINISHED);
            i.putExtra(CommonExtras.SOSService.EXTRA_RESPONSE_PARAM_MESSAGE, msg);
            broadcastResponse(i);
        }

        @Override
        public void onSOSProgress(int p, String msg) {
            Intent i = new Intent(CommonExtras.SOSService.EXTRA_RESPONSE_ACTION);
            i.putExtra(CommonExtras.SOSService.EXTRA_RESPONSE_TYPE, CommonExtras.SOSService.EXTRA_RESPONSE_SOS_PROGRESS);
            i.putExtra(CommonExtras.SOSService.EXTRA_RESPONSE_PARAM_PROGRESS, p);
            i.putExtra(CommonExtras.SOSService.EXTRA_RESPONSE_PARAM_MESSAGE, msg);
            broadcastResponse(i);
        }

        @Override
        public void onSOSError(String msg) {
            Intent i = new Intent(CommonExtras.SOSService.EXTRA_RESPONSE_ACTION);
            i.putExtra(CommonExtras.SOSService.EXTRA_RESPONSE_TYPE, CommonExtras.SOSService.EXTRA_RESPONSE_SOS_ERROR);
            i.putExtra(CommonExtras.SOSService.EXTRA_RESPONSE_PARAM_MESSAGE, msg);
            broadcastResponse(i);
        }

        private void broadcastResponse(Intent i) {
            // Local broadcasts stay inside the app process and are delivered on the main thread,
            // so the receiver's notification and toast calls run there.
            LocalBroadcastManager.getInstance(c).sendBroadcast(i);
        }
    }
}
