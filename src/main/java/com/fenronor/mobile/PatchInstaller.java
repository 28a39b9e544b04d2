/*
 * Installs a downloaded APK and exposes its progress through volatile statics that callers poll.
 * installApk streams the file into a PackageInstaller session, records the session as current and
 * commits it. The outcome arrives later in PatchInstallReceiver, which may leave a confirmation
 * intent for showConfirm to start. installApkWithSystem instead serves the file through
 * UpdateApkProvider and opens the system installer screen, and no result comes back from that
 * path. error and failCode describe the most recent failure.
 */
package com.fenronor.mobile;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

// Installs a downloaded APK, either through a PackageInstaller session or by
// handing it to the system installer screen.
public final class PatchInstaller
{
    // Install state machine:
    //   0 idle  1 installing  2 succeeded  3 failed  4 awaiting user confirmation  5 system installer opened
    public static volatile int installState = 0;
    /**
     * Text of the last failure; it is reset to "" only just before a session commit.
     */
    public static volatile String error = "";
    /**
     * The PackageInstaller status of a failed session, or 0 when the failure happened in this
     * class.
     */
    public static volatile int failCode = 0;

    // Session currently being installed, -1 when none. Lets the receiver ignore
    // the results of a superseded session.
    private static volatile int sessionId = -1;

    static boolean isCurrentSession(int id)
    {
        // Read once so that both comparisons use the same value while installApk may be changing
        // it.
        int current = sessionId;

        // With current 12, id 12 passes, id 11 is rejected and id -1 passes; when no session is
        // recorded, every id passes.
        return id < 0 || current < 0 || id == current;
    }

    // Confirmation intent held for showConfirm().
    public static volatile Intent pendingConfirm = null;

    public static boolean canInstall(Context ctx)
    {
        try
        {
            // Any exception is reported as install permission not granted.
            return ctx.getPackageManager().canRequestPackageInstalls();
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static void openInstallSettings(Context ctx)
    {
        try
        {
            // The package: data opens the unknown-sources setting for this app only.
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                       Uri.parse("package:" + ctx.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        }
        catch (Exception e)
        {
            // Only error records the failure; installState is left as it was.
            error = e.getClass().getSimpleName() + ": " + e.getMessage();
        }
    }

    // Hands an apk to the system installer screen through UpdateApkProvider.
    public static boolean installApkWithSystem(Context ctx, String path)
    {
        File file = new File(path);

        if (!file.isFile())
        {
            error = "no such file";
            return false;
        }

        // The provider serves whatever this static holds, so it must be set before the installer
        // resolves the uri.
        UpdateApkProvider.file = file;
        // The authority is the package name plus ".update", and the path is the file name.
        Uri uri = Uri.parse("content://" + ctx.getPackageName() + ".update/" + file.getName());

        // Tries INSTALL_PACKAGE first, then VIEW.
        String[] actions = { Intent.ACTION_INSTALL_PACKAGE, Intent.ACTION_VIEW };

        for (String action : actions)
        {
            try
            {
                Intent intent = new Intent(action);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                // lets the installer read the file through our provider
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);

                // Drops a confirmation left over from a session, so showConfirm cannot start it
                // once the system screen has taken over.
                pendingConfirm = null;
                // State 5 only means the screen opened; this path creates no session, so
                // PatchInstallReceiver gets no result for it.
                installState = 5;
                Log.i(TAG, "Patcher: system installer opened (" + action + ")");
                return true;
            }
            catch (ActivityNotFoundException e)
            {
                // Try the next action.
            }
            catch (Exception e)
            {
                // Any failure other than a missing activity, such as a SecurityException, stops
                // trying; only ActivityNotFoundException moves on to VIEW.
                error = e.getClass().getSimpleName() + ": " + e.getMessage();
                Log.i(TAG, "Patcher: system installer: " + error);
                return false;
            }
        }

        // Reached only when neither action resolves to an activity.
        error = "no installer screen";
        return false;
    }

    // Package name of the apk at `path`, or "" when it cannot be read as an apk.
    public static String apkPackage(Context ctx, String path)
    {
        try
        {
            // getPackageArchiveInfo parses the file without installing it and gives null for a
            // file that is not a readable apk.
            PackageInfo info = ctx.getPackageManager().getPackageArchiveInfo(path, 0);

            if (info != null && info.packageName != null)
                return info.packageName;
        }
        catch (Exception e)
        {
        }

        return "";
    }

    // Starts the confirmation screen held by PatchInstallReceiver, once.
    public static boolean showConfirm(Context ctx)
    {
        // The intent is taken and cleared before starting, so a second call or a failed start
        // never shows the same prompt twice.
        Intent confirm = pendingConfirm;

        pendingConfirm = null;

        if (confirm == null)
            return false;

        try
        {
            ctx.startActivity(confirm);

            // Back to installing, because the final result again comes through
            // PatchInstallReceiver.
            installState = 1;
            Log.i(TAG, "Patcher: confirmation shown");
            return true;
        }
        catch (Exception e)
        {
            error = "confirmation failed: " + e.getMessage();
            // 0 marks a failure in this class rather than a PackageInstaller status.
            failCode = 0;
            installState = 3;
            Log.i(TAG, "Patcher: " + error);
            return false;
        }
    }

    // Opens a url in whatever browser the device resolves.
    public static boolean openUrl(Context ctx, String url)
    {
        try
        {
            // Returns false when no activity can handle the url or the start is refused.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            Log.i(TAG, "Patcher: browser opened");
            return true;
        }
        catch (Exception e)
        {
            Log.i(TAG, "Patcher: browser: " + e.getMessage());
            return false;
        }
    }

    // log tag, also used by PatchInstallReceiver
    static final String TAG = "metin2";

    // Streams `path` into a new install session and commits it. Returns false when
    // the session could not be staged; the commit's result arrives in
    // PatchInstallReceiver.
    public static boolean installApk(Context ctx, String path)
    {
        PackageInstaller.Session session = null;
        InputStream in = null;
        OutputStream out = null;
        // Stays -1 until createSession succeeds; it also serves as the request code of the result
        // PendingIntent.
        int id = -1;

        try
        {
            File apk = new File(path);

            if (!apk.isFile())
            {
                error = "no such file";
                return false;
            }

            PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();

            // A previous attempt may still be open, abandon it first.
            int stale = sessionId;

            // sessionId is cleared before abandoning, so a late non-success result from the old
            // session is rejected once the new id is recorded.
            if (stale >= 0)
            {
                sessionId = -1;

                try { installer.abandonSession(stale); }
                catch (Exception e) {}
            }

            PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // Declaring the size up front lets the installer check for space before any bytes are
            // written.
            params.setSize(apk.length());

            id = installer.createSession(params);
            session = installer.openSession(id);

            in = new FileInputStream(apk);
            // Written as one entry named update.apk, starting at offset 0, with the full file
            // length declared.
            out = session.openWrite("update.apk", 0, apk.length());
            byte[] buf = new byte[256 * 1024];
            int n;

            // read on a non-empty buffer returns -1 at end of file, which ends the copy.
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);

            // fsync makes sure the written bytes are on disk before the commit.
            session.fsync(out);
            out.close();
            // out and in are set to null once closed, so the finally block does not close them
            // again.
            out = null;
            in.close();
            in = null;

            // The result is broadcast to PatchInstallReceiver.
            Intent resultIntent = new Intent(PatchInstallReceiver.ACTION);
            // setPackage limits delivery of the broadcast to this app.
            resultIntent.setPackage(ctx.getPackageName());

            // MUTABLE because PackageInstaller fills extras into this at commit
            // time and an immutable intent strips them.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= 31)
                flags |= PendingIntent.FLAG_MUTABLE;

            // The session id as request code gives each session its own PendingIntent, so
            // UPDATE_CURRENT does not rewrite an earlier session's intent.
            PendingIntent result = PendingIntent.getBroadcast(ctx, id, resultIntent, flags);

            // Record the attempt before it can possibly answer, so a quick result
            // is never judged against the previous attempt's session number.
            pendingConfirm = null;
            error = "";
            failCode = 0;
            installState = 1;
            sessionId = id;

            // commit returns before the install finishes, and the outcome is delivered through
            // result.
            session.commit(result.getIntentSender());

            Log.i(TAG, "Patcher: install session " + id + " committed (" + apk.length() + " bytes)");
            return true;
        }
        catch (Exception e)
        {
            error = e.getClass().getSimpleName() + ": " + e.getMessage();
            failCode = 0;
            // Any failure while staging or committing ends in state 3 with failCode 0.
            installState = 3;

            if (session != null)
            {
                // Abandoning discards the bytes already written to the half-staged session.
                try { session.abandon(); }
                catch (Exception ignored) {}
            }

            return false;
        }
        finally
        {
            if (out != null)
            {
                try { out.close(); }
                catch (Exception ignored) {}
            }

            if (in != null)
            {
                try { in.close(); }
                catch (Exception ignored) {}
            }

            if (session != null)
            {
                // close only releases this handle; it does not abandon a session that was
                // committed.
                try { session.close(); }
                catch (Exception ignored) {}
            }
        }
    }
}
