/*
 * Drives GameActivity through its lifecycle under Robolectric and checks the keep-alive service it
 * starts and stops, the notification that service posts when it goes foreground, and the
 * background pause Patcher reads. The pause is read from Patcher's private backgroundPauseMs by
 * reflection.
 */
package com.fenronor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest
{
    private static int throttlePauseMs() throws Exception
    {
        // Breaks if Patcher renames or retypes the private field.
        Field pause = Patcher.class.getDeclaredField("backgroundPauseMs");
        pause.setAccessible(true);
        return pause.getInt(null);
    }

    @Test
    public void activityStartsAndStopsTheKeepAliveService() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // Creating the activity is enough to start the service.
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).create();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, GameKeepAliveService.class), started.getComponent());

        // Robolectric records the start but does not run the service, so it is built and given
        // onStartCommand by hand to reach its foreground notification.
        GameKeepAliveService service = Robolectric.buildService(GameKeepAliveService.class, started).create().get();
        service.onStartCommand(started, 0, 1);
        ShadowService shadow = shadowOf(service);
        Notification n = shadow.getLastForegroundNotification();
        assertNotNull(n);
        assertEquals("game_session", n.getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("game_session"));
        // Tapping the notification has to lead back to GameActivity.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(GameActivity.class.getName(), tap.getComponent().getClassName());

        // After onStop the pause is 400 ms; after restart and resume it is back to 0.
        game.start().resume().pause().stop();
        assertEquals(400, throttlePauseMs());
        game.restart().resume();
        assertEquals(0, throttlePauseMs());

        // Destroy stops the service exactly once: a second stopped-service entry would be
        // non-null.
        game.pause().stop().destroy();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(new ComponentName(app, GameKeepAliveService.class), stopped.getComponent());
        assertNull(shadowOf(app).getNextStoppedService());
    }
}
