/*
 * Tests PatchInstaller's session install, its system-installer fallback and its small helpers
 * under Robolectric. PatchInstaller keeps its outcome in static fields, so each case copies the
 * built apk into the files directory and resets installState and error first. Session results are
 * sent as broadcasts to PatchInstallReceiver, and the main looper is idled so the receiver has run
 * before anything is checked. The system-installer path is checked by reading the same bytes back
 * through UpdateApkProvider's content uri.
 */
package com.fenronor.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PatchInstallerTest
{
    private Application app;
    private File apk;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        apk = new File(app.getFilesDir(), "update.apk");
        // The cases need the apk the build leaves in target; without it every case fails here.
        Files.copy(Paths.get("target/fenronor.apk"), apk.toPath());
        PatchInstaller.installState = 0;
        PatchInstaller.error = "";
    }

    private int lastSessionId()
    {
        // The newest session is taken to be the one with the largest id; -1 when there is none.
        int id = -1;
        for (PackageInstaller.SessionInfo info : app.getPackageManager().getPackageInstaller().getAllSessions())
            id = Math.max(id, info.getSessionId());
        return id;
    }

    // Delivers a session result as the platform does, and lets the receiver run.
    private void result(int session, int status, String message, Intent prompt)
    {
        // setPackage keeps delivery inside this app; the extras are those a PackageInstaller
        // status intent carries.
        Intent intent = new Intent(PatchInstallReceiver.ACTION).setPackage(app.getPackageName())
            .putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)
            .putExtra(Intent.EXTRA_INTENT, prompt);
        app.sendBroadcast(intent);
        // Receivers run on the main looper; without the idle the checks would still see the old
        // state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sessionInstallReportsThroughTheReceiver()
    {
        // A missing path is refused before any session is opened.
        assertFalse(PatchInstaller.installApk(app, "/no/such.apk"));
        assertEquals("no such file", PatchInstaller.error);

        assertTrue(PatchInstaller.installApk(app, apk.getPath()));
        int first = lastSessionId();
        assertEquals(1, PatchInstaller.installState);

        Intent prompt = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Pending user action keeps the prompt and sets state 4; showConfirm starts it and goes
        // back to 1, and a second showConfirm has no prompt left to start.
        result(first, PackageInstaller.STATUS_PENDING_USER_ACTION, null, prompt);
        assertEquals(4, PatchInstaller.installState);
        assertTrue(PatchInstaller.showConfirm(app));
        assertEquals(prompt.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(1, PatchInstaller.installState);
        assertFalse(PatchInstaller.showConfirm(app));

        // With no message the error is built from the status number, 3 for STATUS_FAILURE_ABORTED.
        result(first, PackageInstaller.STATUS_FAILURE_ABORTED, null, null);
        assertEquals(3, PatchInstaller.installState);
        assertEquals("status 3", PatchInstaller.error);
        assertEquals(PackageInstaller.STATUS_FAILURE_ABORTED, PatchInstaller.failCode);

        // a newer session makes the first one's failures stale; success still counts
        assertTrue(PatchInstaller.installApk(app, apk.getPath()));
        int second = lastSessionId();
        // Lets work posted by the new install run before any result arrives.
        shadowOf(Looper.getMainLooper()).idle();
        result(second, PackageInstaller.STATUS_FAILURE_STORAGE, "no space", null);
        assertEquals("no space", PatchInstaller.error);
        assertEquals(PackageInstaller.STATUS_FAILURE_STORAGE, PatchInstaller.failCode);
        // A failure from the older session changes nothing once a newer one exists.
        result(first, PackageInstaller.STATUS_FAILURE, "old", null);
        assertEquals("no space", PatchInstaller.error);

        // Cleared so the relaunch is the next activity read.
        shadowOf(app).clearNextStartedActivities();
        // Success sets state 2 and restarts GameActivity in a cleared task.
        result(second, PackageInstaller.STATUS_SUCCESS, null, null);
        assertEquals(2, PatchInstaller.installState);
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // a confirmation that cannot start fails the install
        result(second, PackageInstaller.STATUS_PENDING_USER_ACTION, null, prompt);
        // checkActivities(true) makes starting an intent that no activity handles fail, so the
        // prompt cannot open; showConfirm then returns false, sets state 3 and records
        // "confirmation failed".
        shadowOf(app).checkActivities(true);
        assertFalse(PatchInstaller.showConfirm(app));
        assertEquals(3, PatchInstaller.installState);
        assertTrue(PatchInstaller.error.startsWith("confirmation failed"));
    }

    @Test
    public void systemInstallerReadsTheApkThroughTheProvider() throws Exception
    {
        assertFalse(PatchInstaller.installApkWithSystem(app, "/no/such.apk"));
        assertEquals("no such file", PatchInstaller.error);

        // The installer screen gets a content uri whose last segment is the apk's name, with a
        // read grant, and state becomes 5.
        assertTrue(PatchInstaller.installApkWithSystem(app, apk.getPath()));
        assertEquals(5, PatchInstaller.installState);
        Intent screen = shadowOf(app).getNextStartedActivity();
        Uri uri = Uri.parse("content://com.fenronor.mobile.update/update.apk");
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, screen.getAction());
        assertEquals(uri, screen.getData());
        assertTrue((screen.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("application/vnd.android.package-archive", app.getContentResolver().getType(uri));
        try (InputStream in = app.getContentResolver().openInputStream(uri))
        {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), in.readAllBytes());
        }
        // A name other than the offered file's is refused with FileNotFoundException.
        try
        {
            app.getContentResolver().openInputStream(Uri.parse("content://com.fenronor.mobile.update/other.apk"));
            throw new AssertionError("served a file it does not offer");
        }
        catch (FileNotFoundException expected)
        {
        }

        // With no activity to handle the install intent the call returns false with "no installer
        // screen".
        shadowOf(app).checkActivities(true);
        assertFalse(PatchInstaller.installApkWithSystem(app, apk.getPath()));
        assertEquals("no installer screen", PatchInstaller.error);
    }

    @Test
    public void settingsPackageAndBrowser() throws Exception
    {
        // canInstall follows the package manager's canRequestPackageInstalls.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        assertFalse(PatchInstaller.canInstall(app));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(PatchInstaller.canInstall(app));

        PatchInstaller.openInstallSettings(app);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals(Uri.parse("package:com.fenronor.mobile"), settings.getData());

        // The package name is read from the archive; a file that is no apk gives "".
        assertEquals("com.fenronor.mobile", PatchInstaller.apkPackage(app, apk.getPath()));
        File text = new File(app.getFilesDir(), "text.apk");
        Files.write(text.toPath(), "not an apk".getBytes());
        assertEquals("", PatchInstaller.apkPackage(app, text.getPath()));

        assertTrue(PatchInstaller.openUrl(app, "https://example.com/patch"));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.com/patch"), browser.getData());
        // openUrl returns false when nothing can show the page.
        shadowOf(app).checkActivities(true);
        assertFalse(PatchInstaller.openUrl(app, "https://example.com/patch"));
    }
}
