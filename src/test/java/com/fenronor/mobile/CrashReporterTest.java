/*
 * Robolectric tests of CrashReporter: the upload of crash files to a local TestServer, the reading
 * of ApplicationExitInfo records by pid, and the device description strings. uploadAll starts at
 * most one upload per process, so a case that needs a fresh upload first clears the static started
 * flag by reflection. The PUTs run on a background thread named m2crash, and awaitUpload joins it
 * before anything is checked. withCertAsset builds a context whose assets come from a throwaway
 * apk, so the certificate path can be fed a chosen crash_cert.pem.
 */
package com.fenronor.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest
{
    /**
     * Holds the crash files and the cert apk; it is emptied after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    // The one upload per process, given back for the next case.
    private static void allowUpload() throws Exception
    {
        // Reaches a private static AtomicBoolean, so a rename or a change of type in CrashReporter
        // breaks every case that calls this.
        Field started = CrashReporter.class.getDeclaredField("started");
        started.setAccessible(true);
        ((AtomicBoolean)started.get(null)).set(false);
    }

    private static void awaitUpload() throws InterruptedException
    {
        // With no handle on the upload thread, it joins every live thread named m2crash, for up to
        // ten seconds each; if none is running the loop returns at once.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("m2crash"))
                t.join(10000);
    }

    // The app with a crash_cert.pem asset that holds the given text.
    private Context withCertAsset(String pem) throws Exception
    {
        // The apk is only a zip with one assets entry, which is all the AssetManager needs to
        // serve crash_cert.pem.
        File apk = tmp.newFile("cert.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk)))
        {
            zip.putNextEntry(new ZipEntry("assets/crash_cert.pem"));
            zip.write(pem.getBytes(StandardCharsets.UTF_8));
        }
        // A copy of the app's ApplicationInfo whose source points at the zip yields resources
        // whose assets are read from it.
        ApplicationInfo info = new ApplicationInfo(app.getApplicationInfo());
        info.packageName = "com.fenronor.mobile.cert";
        info.sourceDir = info.publicSourceDir = apk.getPath();
        AssetManager assets = app.getPackageManager().getResourcesForApplication(info).getAssets();
        // Only getAssets is replaced; every other call goes to the real application.
        return new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() { return assets; }
        };
    }

    @Test
    public void uploadAllPutsTheFilesInOrderOncePerProcess() throws Exception
    {
        // Trace: a, c, d and e answer 201, 204, 409 and 413 and are deleted; f answers 500 and is
        // kept, and nothing after it is sent, so g is kept too. b has no entry because it has no
        // file and is never requested.
        Map<String, Integer> answers = Map.of("a", 201, "c", 204, "d", 409, "e", 413, "f", 500, "g", 201);
        List<String> sent = Collections.synchronizedList(new ArrayList<>());
        try (TestServer server = new TestServer())
        {
            server.on("/r/tok/", x -> {
                String path = x.getRequestURI().getPath();
                // Method, path and body go into one string, so a single list check covers order
                // and content.
                sent.add(x.getRequestMethod() + " " + path + " " + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // The last path segment picks the status to answer with.
                TestServer.reply(x, answers.get(path.substring(path.lastIndexOf('/') + 1)), null, new byte[0]);
            });
            String base = server.url("/");
            String dir = tmp.getRoot().getPath();
            // b is in the list but has no file, so the upload must skip a name whose file is
            // missing.
            String[] names = {"a", "b", "c", "d", "e", "f", "g"};
            for (String name : answers.keySet())
                Files.write(new File(dir, name).toPath(), name.getBytes(StandardCharsets.UTF_8));

            // A refused certificate still uses up the one upload, hence the reset after it.
            allowUpload();
            // a crash_cert.pem that is no certificate stops the upload before it sends anything
            assertFalse(CrashReporter.uploadAll(withCertAsset("not a certificate"), base, "tok", dir, names));
            // A null base, an empty token or no names are refused without taking the flag, since
            // the call below succeeds with no reset in between.
            allowUpload();
            assertFalse(CrashReporter.uploadAll(app, null, "tok", dir, names));
            assertFalse(CrashReporter.uploadAll(app, base, "", dir, names));
            assertFalse(CrashReporter.uploadAll(app, base, "tok", dir, new String[0]));
            // None of the refused calls reached the server.
            assertTrue(sent.isEmpty());

            // without the asset the upload goes on unpinned
            assertTrue(CrashReporter.uploadAll(app, base, "tok", dir, names));
            // uploadAll returns true before the PUTs finish, so the results are read only once
            // m2crash has ended.
            awaitUpload();
            assertEquals(Arrays.asList("PUT /r/tok/a a", "PUT /r/tok/c c", "PUT /r/tok/d d", "PUT /r/tok/e e", "PUT /r/tok/f f"), sent);
            // Files that were sent are gone, except f, which failed, and g, which was never sent.
            for (String name : names)
                assertEquals(name, name.equals("f") || name.equals("g"), new File(dir, name).exists());

            // A second call in the same process is refused.
            assertFalse(CrashReporter.uploadAll(app, base, "tok", dir, names));
        }
    }

    @Test
    public void exitRecordsOfThePid()
    {
        // The trace is 300 KiB, and exitTrace is expected to keep only its first 256 KiB.
        byte[] trace = new byte[300 * 1024];
        Arrays.fill(trace, (byte)'t');
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder()
                .setPid(4321)
                .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE)
                .setStatus(6)
                .setImportance(100)
                .setTimestamp(1234)
                .setDescription("line one\nline two")
                .setTraceInputStream(new ByteArrayInputStream(trace))
                .build());

        // Reason 5 is REASON_CRASH_NATIVE; the newline in the description comes back as a space.
        assertEquals("reason=5 status=6 importance=100 time=1234 desc=line one line two", CrashReporter.exitInfo(app, 4321));
        assertArrayEquals(Arrays.copyOf(trace, 256 * 1024), CrashReporter.exitTrace(app, 4321));
        // A pid with no record gives "none" from exitInfo and null from exitTrace.
        assertEquals("none", CrashReporter.exitInfo(app, 1));
        assertNull(CrashReporter.exitTrace(app, 1));
    }

    @Test
    public void deviceDescription()
    {
        ShadowBuild.setFingerprint("fenronor/test/1");
        assertEquals("fenronor/test/1", CrashReporter.fingerprint());
        assertTrue(CrashReporter.deviceInfo().endsWith("(API 35), fingerprint fenronor/test/1"));
        // The two newUuid calls must differ, and the second must parse as a UUID and print back
        // unchanged.
        assertNotEquals(CrashReporter.newUuid(), UUID.fromString(CrashReporter.newUuid()).toString());
    }
}
