/*
 * Sends crash files from one directory to a collector with HTTP PUT, and reports what the system
 * recorded about how an earlier process ended. uploadAll checks its arguments, claims the
 * once-per-process flag and loads the optional certificate pin. It then starts a worker that sends
 * the names in order through put, while a daemon thread waits up to 60 seconds. The worker and
 * watchdog share the stop flag and the live connection: put publishes each open connection in live
 * so the watchdog can disconnect it. exitInfo and exitTrace both look the process up through find,
 * and they turn every failure into a plain return value.
 */
package com.fenronor.mobile;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

// Uploads crash files to the crash collector on a background thread and reads the
// system's exit records for a finished process.
public final class CrashReporter
{
    private static final String TAG = "metin2";
    /**
     * Set by the first uploadAll call that passes the argument checks and never reset, so every
     * later call in the same process returns false, including after a pin failure.
     */
    private static final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * The connection currently inside put, or null between requests; the worker writes it and the
     * watchdog reads it.
     */
    private static volatile HttpURLConnection live = null;
    /**
     * Raised only by the watchdog; uploadLoop checks it before each file and leaves the remaining
     * files on disk.
     */
    private static volatile boolean stop = false;
    /**
     * Stays null when the asset is absent, and put then keeps the connection's default socket
     * factory.
     */
    private static volatile SSLSocketFactory pinned = null;

    // Trusts only the certificate from the crash_cert.pem asset when it is present.
    // The asset is optional: without it uploads use the system trust store.
    private static boolean pin(Context context)
    {
        InputStream pem = null;

        try
        {
            // Any failure to open the asset is treated as there being no asset.
            pem = context.getAssets().open("crash_cert.pem");
        }
        catch (Exception e)
        {
            return true; // no pin asset: unpinned upload, caller proceeds
        }

        try
        {
            Certificate ca = CertificateFactory.getInstance("X.509").generateCertificate(pem);
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty keystore, so the crash entry becomes its only
            // trusted certificate.
            ks.load(null, null);
            ks.setCertificateEntry("crash", ca);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);

            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, tmf.getTrustManagers(), null);
            pinned = ssl.getSocketFactory();
            return true;
        }
        catch (Exception e)
        {
            // present but unreadable: do not upload at all
            Log.i(TAG, "crash: bad crash_cert.pem: " + e);
            return false;
        }
        finally
        {
            // pem is non-null here because a failed open already returned.
            try { pem.close(); } catch (Exception e) {}
        }
    }

    public static String deviceInfo()
    {
        // One readable line: maker, model and device name, then the release, SDK level and build
        // fingerprint.
        return Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + ")"
             + ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
             + ", fingerprint " + Build.FINGERPRINT;
    }

    public static String fingerprint()
    {
        return Build.FINGERPRINT;
    }

    public static String newUuid()
    {
        return UUID.randomUUID().toString();
    }

    // One-line summary of the system's exit record for the process with the given
    // pid (API 30+): reason, status, importance, time and description.
    public static String exitInfo(Context context, int pid)
    {
        // find uses getHistoricalProcessExitReasons, which only exists from API 30, so older
        // devices get the fixed "n/a" marker.
        if (Build.VERSION.SDK_INT < 30)
            return "n/a";

        try
        {
            ApplicationExitInfo info = find(context, pid);

            // "none" means that no record in the latest eight matched the pid.
            if (info == null)
                return "none";

            String desc = info.getDescription();
            // Newlines in the description become spaces so the result stays on one line; a null
            // description becomes empty.
            return "reason=" + info.getReason()
                 + " status=" + info.getStatus()
                 + " importance=" + info.getImportance()
                 + " time=" + info.getTimestamp()
                 + " desc=" + (desc == null ? "" : desc.replace('\n', ' '));
        }
        catch (Throwable t)
        {
            return "error " + t; // never let this throw to the caller
        }
    }

    // Trace of the process with the given pid (up to 256 KiB, API 31+), null when
    // the system has none. Matched by pid the same way as exitInfo.
    public static byte[] exitTrace(Context context, int pid)
    {
        // getTraceInputStream needs API 31, one level above the check in exitInfo.
        if (Build.VERSION.SDK_INT < 31)
            return null;

        try
        {
            ApplicationExitInfo info = find(context, pid);

            if (info == null)
                return null;

            InputStream in = info.getTraceInputStream();

            if (in == null)
                return null;

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            // cap limits the copy to 262144 bytes, and got counts the bytes kept so far.
            int cap = 256 * 1024, got = 0, n;

            while ((n = in.read(buf)) > 0)
            {
                // Trims the last chunk so the total lands exactly on cap: with got at 253952 and a
                // full 16384-byte read, only 8192 bytes are written.
                int take = Math.min(n, cap - got);
                out.write(buf, 0, take);
                got += take;

                if (got >= cap)
                    break;
            }

            in.close();
            // A trace stream that is present but empty gives a zero-length array, not null.
            return out.toByteArray();
        }
        catch (Throwable t)
        {
            return null; // never let this throw to the caller
        }
    }

    private static ApplicationExitInfo find(Context context, int pid)
    {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        if (am == null)
            return null;

        // Asks for at most eight recent exit records of this package; pid 0 means records for any
        // process.
        List<ApplicationExitInfo> list = am.getHistoricalProcessExitReasons(context.getPackageName(), 0, 8);

        for (ApplicationExitInfo info : list)
        {
            // The first record with this pid wins, and later records with the same pid are not
            // checked.
            if (info.getPid() == pid)
                return info;
        }

        return null;
    }

    // Uploads dir/<name> for every name in `names` on a worker thread, at most once
    // per process. A watchdog stops the upload after 60 seconds.
    public static boolean uploadAll(Context context, final String baseUrl, final String token, final String dir, String[] names)
    {
        // A null or empty base url, token or name list is rejected before the once-only flag is
        // touched, so a rejected call does not use up the one upload.
        if (baseUrl == null || baseUrl.length() == 0 || token == null || token.length() == 0 || names == null || names.length == 0)
            return false;

        // compareAndSet lets exactly one caller through, even when several threads call at the
        // same time.
        if (!started.compareAndSet(false, true))
            return false;

        // pin returns false only when the asset exists but cannot be turned into a trust store.
        if (!pin(context))
            return false;

        // Only one trailing slash is removed, so a base ending in two slashes keeps one.
        final String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        // The worker gets its own copy, so changes to the caller's array after return do not
        // change which files are sent.
        final String[] copy = names.clone();

        Thread worker = new Thread(new Runnable() {
            public void run() { uploadLoop(base, token, dir, copy); }
        }, "m2crash");
        worker.start();

        Thread watchdog = new Thread(new Runnable() {
            public void run()
            {
                // join returns early if the worker finishes first; an interrupt falls through to
                // the alive check.
                try { worker.join(60000); } catch (InterruptedException e) {}

                if (worker.isAlive())
                {
                    // a slow network must not hold the upload forever
                    stop = true;
                    // live is read once into a local, so the null check and the disconnect act on
                    // the same connection even if put clears live meanwhile.
                    HttpURLConnection c = live;
                    // Disconnecting from this thread makes the blocked call in put throw, so put
                    // returns -1 and uploadLoop returns.
                    if (c != null) try { c.disconnect(); } catch (Exception e) {}
                    Log.i(TAG, "crash: upload deadline, stopped");
                }
            }
        }, "m2crash-watchdog");
        watchdog.setDaemon(true);
        watchdog.start();
        // true only means the upload started; its results show only in the log and in which files
        // remain.
        return true;
    }

    private static void uploadLoop(String base, String token, String dir, String[] names)
    {
        for (String name : names)
        {
            if (stop)
                break;

            File dump = new File(dir, name);
            // Names with no regular file behind them are skipped rather than counted as failures.
            if (!dump.isFile())
                continue;

            // The name is appended to the url exactly as given, without encoding.
            int code = put(base + "/r/" + token + "/" + name, dump);
            Log.i(TAG, "crash: " + name + " -> " + code);

            // 409 and 413 count as done too, so one rejected file does not block
            // the uploads of the others
            if (code == 201 || code == 204 || code == 409 || code == 413)
                dump.delete();
            else
                return; // any other result: stop and keep the file on disk
        }
    }

    private static int put(String url, File dump)
    {
        HttpURLConnection conn = null;
        FileInputStream fis = null;

        try
        {
            conn = (HttpURLConnection)new URL(url).openConnection();

            // Plain http connections are not HttpsURLConnection, so the pin applies only to https
            // urls.
            if (pinned != null && conn instanceof HttpsURLConnection)
                ((HttpsURLConnection)conn).setSSLSocketFactory(pinned);

            // Published before any network work, so the watchdog can break a stuck connect as well
            // as a stuck transfer.
            live = conn;
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // 5 s to connect and 10 s per read apply to each file; the watchdog's 60 s covers the
            // whole batch.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            // Fixed-length streaming sends the file without buffering it, using the file's size at
            // this moment as the length.
            conn.setFixedLengthStreamingMode(dump.length());
            conn.setRequestProperty("Content-Type", "text/plain");

            OutputStream os = conn.getOutputStream();
            fis = new FileInputStream(dump);
            byte[] buf = new byte[16384];
            int n;

            while ((n = fis.read(buf)) > 0)
                os.write(buf, 0, n);

            fis.close();
            os.close();
            // Any failure before a status arrives, including a watchdog disconnect, goes to the
            // catch and gives -1.
            return conn.getResponseCode();
        }
        catch (Throwable t)
        {
            Log.i(TAG, "crash: put failed: " + t);
            return -1;
        }
        finally
        {
            // live is cleared on every exit, so between files the watchdog finds nothing to
            // disconnect.
            live = null;
            if (fis != null) try { fis.close(); } catch (Exception e) {}
            if (conn != null) try { conn.disconnect(); } catch (Exception e) {}
        }
    }
}
