/*
 * Runs a foreground service with an ongoing, low-importance notification so the process keeps
 * running while another app is in front. Callers only use start and stop. onStartCommand promotes
 * the service to the foreground at once, and any refusal stops it again instead of failing the
 * caller. The notification channel is created on first use and reused after that, and tapping the
 * notification opens the app's launch activity.
 */
package com.fenronor.mobile;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

// Foreground service that keeps the game's process alive while the player is
// in another app.
public final class GameKeepAliveService extends Service
{
    private static final String TAG = "metin2";
    private static final String CHANNEL = "game_session";
    /**
     * A fixed id, so each onStartCommand replaces the same notification instead of adding another
     * one.
     */
    private static final int NOTIFICATION_ID = 4710;

    // Failures never reach the caller: every entry point swallows its own
    // failures and logs them instead.
    public static void start(Activity ctx)
    {
        try
        {
            // startForegroundService obliges the service to call startForeground soon after
            // starting, which onStartCommand does first.
            ctx.startForegroundService(new Intent(ctx, GameKeepAliveService.class));
        }
        catch (Throwable t)
        {
            Log.w(TAG, "GameKeepAliveService: start refused: " + t);
        }
    }

    public static void stop(Activity ctx)
    {
        try
        {
            ctx.stopService(new Intent(ctx, GameKeepAliveService.class));
        }
        catch (Throwable t)
        {
            Log.w(TAG, "GameKeepAliveService: stop refused: " + t);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // null because the service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        try
        {
            Notification n = buildNotification();

            // Android 14+ needs a foreground service type; this one is specialUse.
            if (Build.VERSION.SDK_INT >= 34)
                startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            else
                startForeground(NOTIFICATION_ID, n);

            Log.i(TAG, "GameKeepAliveService: running");
        }
        catch (Throwable t)
        {
            // Refused for whatever reason: give up quietly and let the game
            // keep running without the service.
            Log.w(TAG, "GameKeepAliveService: startForeground refused: " + t);
            stopSelf();
        }
        // NOT_STICKY means the system does not recreate the service by itself after killing the
        // process.
        return START_NOT_STICKY;
    }

    // Swiping the task away ends the session, so the service stops with it.
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        stopSelf();
    }

    @Override
    public void onDestroy()
    {
        Log.i(TAG, "GameKeepAliveService: stopped");
        super.onDestroy();
    }

    private Notification buildNotification()
    {
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel is created only when missing, so settings the user changed on an existing
        // channel are kept.
        if (nm != null && nm.getNotificationChannel(CHANNEL) == null)
        {
            NotificationChannel ch =
                new NotificationChannel(CHANNEL, "Game session", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Keeps you connected while you are in another app");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }

        Notification.Builder b = new Notification.Builder(this, CHANNEL);

        // icon is 0 when the application declares none, and the platform sync icon is used
        // instead.
        int icon = getApplicationInfo().icon;
        b.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_sync)
         .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
         .setContentText("Connected - tap to return to the game")
         .setOngoing(true)
         .setShowWhen(false);

        // Tapping the notification returns to the game.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());

        if (launch != null)
        {
            // NEW_TASK lets the intent start an activity from outside any activity context.
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // The intent is never filled in later, so IMMUTABLE is enough; request code 0 with
            // UPDATE_CURRENT reuses one PendingIntent each time the notification is built.
            b.setContentIntent(PendingIntent.getActivity(this, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        // On Android 12+ show the notification right away.
        if (Build.VERSION.SDK_INT >= 31)
            b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);

        return b.build();
    }
}
