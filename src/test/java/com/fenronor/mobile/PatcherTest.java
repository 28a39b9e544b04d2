/*
 * Tests Patcher's transfers against a local TestServer serving 1000 seeded random bytes: /file
 * honours ranges, /norange always answers 200 with everything, /whole answers 206 with the whole
 * file whatever range is asked. Each transfer runs on its own thread in a numbered slot and is
 * read through poll(id), an array of the state and two byte counts. await polls every 10 ms until
 * the slot leaves RUNNING. Slot 0 carries the text fetch, slot 1 the whole-file downloads, slots 2
 * and 3 range slices.
 */
package com.fenronor.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class PatcherTest
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final byte[] data = new byte[1000];
    private TestServer server;

    @Before
    public void serve() throws Exception
    {
        // A fixed seed gives the same bytes on every run.
        new Random(7).nextBytes(data);
        server = new TestServer();
        server.on("/file", TestServer.file(data));
        server.on("/norange", x -> TestServer.reply(x, 200, null, data));
        server.on("/whole", x -> TestServer.reply(x, 206, "bytes 0-999/1000", data));
    }

    @After
    public void stop()
    {
        server.close();
    }

    private static long[] await(int id) throws InterruptedException
    {
        // Gives up after 1000 polls, about ten seconds, and returns whatever the slot shows.
        for (int i = 0; i < 1000 && Patcher.poll(id)[0] == Patcher.RUNNING; i++)
            Thread.sleep(10);
        return Patcher.poll(id);
    }

    private String fetched(String path) throws Exception
    {
        assertTrue(Patcher.fetchTextStart(server.url(path)));
        await(0);
        return Patcher.error(0);
    }

    @Test
    public void fetchTextReadsTheManifest() throws Exception
    {
        // é is two bytes in UTF-8, so 100000 of them are 200000 bytes, the figure poll gives for
        // both counts.
        String manifest = "é".repeat(100000);
        server.on("/manifest", x -> TestServer.reply(x, 200, null, manifest.getBytes(StandardCharsets.UTF_8)));
        // One byte past 8 MiB is refused as "manifest too large".
        server.on("/huge", x -> TestServer.reply(x, 200, null, new byte[8 * 1024 * 1024 + 1]));

        assertEquals("", fetched("/manifest"));
        assertEquals(manifest, Patcher.text);
        assertArrayEquals(new long[] {Patcher.DONE, 200000, 200000}, Patcher.poll(0));

        assertEquals("HTTP 404", fetched("/missing"));
        assertEquals(Patcher.FAILED, Patcher.poll(0)[0]);
        assertEquals("manifest too large", fetched("/huge"));
    }

    private String download(String path, File dest, long resumeFrom, long expected) throws Exception
    {
        assertTrue(Patcher.start(1, server.url(path), dest.getPath(), resumeFrom, expected));
        await(1);
        return Patcher.error(1);
    }

    @Test
    public void startDownloadsAndResumesOnlyWhereTheServerAgrees() throws Exception
    {
        File dest = new File(tmp.getRoot(), "new/dir/patch.bin");

        // with the throttle on a small transfer still finishes
        Patcher.setBackground(true);
        assertEquals("", download("/file", dest, 0, 1000));
        Patcher.setBackground(false);
        assertArrayEquals(new long[] {Patcher.DONE, 1000, 1000}, Patcher.poll(1));
        assertArrayEquals(data, Files.readAllBytes(dest.toPath()));

        // a 206 resume appends; a 200 to a resume starts the file again
        for (String path : new String[] {"/file", "/norange"})
        {
            Files.write(dest.toPath(), Arrays.copyOf(data, 400));
            assertEquals("", download(path, dest, 400, 1000));
            assertArrayEquals(data, Files.readAllBytes(dest.toPath()));
        }

        // A resume at 2000 is past the 1000-byte end, so the server answers 416 and the slot ends
        // RANGE_GONE.
        assertEquals("range gone", download("/file", dest, 2000, -1));
        assertEquals(Patcher.RANGE_GONE, Patcher.poll(1)[0]);
        // /whole answers a range starting at 0 when 400 was asked, which is also RANGE_GONE.
        assertEquals("range start 0", download("/whole", dest, 400, 1000));
        assertEquals(Patcher.RANGE_GONE, Patcher.poll(1)[0]);

        server.on("/chunked", x -> {
            // A length of 0 makes the server send chunked with no Content-Length, reported as
            // "unknown length".
            x.sendResponseHeaders(200, 0);
            try (OutputStream out = x.getResponseBody()) { out.write(data); }
        });
        // Bytes 10 to 1009 with an unknown total: more than the 500 expected.
        server.on("/longer", x -> TestServer.reply(x, 206, "bytes 10-1009/*", data));
        // The server's 1000 against the 999 given is refused.
        assertEquals("server size 1000 differs from the manifest", download("/file", dest, 0, 999));
        assertEquals("unknown length", download("/chunked", dest, 0, 1000));
        Files.write(dest.toPath(), Arrays.copyOf(data, 10));
        assertEquals("more bytes than the manifest says", download("/longer", dest, 10, 500));
        assertEquals(Patcher.FAILED, Patcher.poll(1)[0]);
        // The file keeps its first 10 bytes, so nothing of the refused body was written.
        assertEquals(10, dest.length());
    }

    @Test
    public void startRangeFillsSlicesInPlace() throws Exception
    {
        File dest = tmp.newFile();
        String url = server.url("/file");

        // Two slices of the same file at once, [0, 600) and [600, 1000): the end is exclusive, so
        // the first slice counts 600 bytes.
        assertTrue(Patcher.startRange(2, url, dest.getPath(), 0, 600, 1000));
        assertTrue(Patcher.startRange(3, url, dest.getPath(), 600, 1000, 1000));
        assertArrayEquals(new long[] {Patcher.DONE, 600, 600}, await(2));
        assertArrayEquals(new long[] {Patcher.DONE, 400, 400}, await(3));
        assertArrayEquals(data, Files.readAllBytes(dest.toPath()));

        // A 200 answer to a range request fails the slice instead of overwriting it.
        assertTrue(Patcher.startRange(2, server.url("/norange"), dest.getPath(), 0, 100, 1000));
        assertEquals(Patcher.FAILED, await(2)[0]);
        assertEquals("the server ignores ranges", Patcher.error(2));
        assertTrue(Patcher.startRange(2, server.url("/whole"), dest.getPath(), 0, 100, 1000));
        assertEquals(Patcher.FAILED, await(2)[0]);
        // The message gives inclusive ends, so the slice [0, 100) shows as 0-99.
        assertEquals("range 0-999 instead of 0-99", Patcher.error(2));

        // Refused at once: a negative start, an empty slice, an end past the total, and a slot id
        // equal to SLOTS, one past the last.
        assertFalse(Patcher.startRange(2, url, dest.getPath(), -1, 100, 1000));
        assertFalse(Patcher.startRange(2, url, dest.getPath(), 100, 100, 1000));
        assertFalse(Patcher.startRange(2, url, dest.getPath(), 0, 1001, 1000));
        assertFalse(Patcher.startRange(Patcher.SLOTS, url, dest.getPath(), 0, 100, 1000));
    }

    @Test
    public void refusedStartLeavesTheTransferAloneAndCancelStopsIt() throws Exception
    {
        // 600 KiB sent in ten pieces 100 ms apart, so the transfer lasts about a second.
        byte[] big = new byte[600 * 1024];
        // a second's transfer: ten slices, a tenth of a second apart
        server.on("/slow", x -> {
            x.sendResponseHeaders(200, big.length);
            try (OutputStream out = x.getResponseBody())
            {
                for (int i = 0; i < 10; i++)
                {
                    out.write(big, i * big.length / 10, big.length / 10);
                    out.flush();
                    try { Thread.sleep(100); } catch (InterruptedException e) {}
                }
            }
        });
        File dest = tmp.newFile();

        assertTrue(Patcher.start(1, server.url("/slow"), dest.getPath(), 0, big.length));
        // Waits for the first bytes so the slot is surely running.
        while (Patcher.poll(1)[1] == 0)
            Thread.sleep(10);
        // A start on a busy slot fails with "busy" and leaves the running transfer to finish
        // untouched.
        assertFalse(Patcher.start(1, server.url("/file"), dest.getPath(), 0, 1000));
        assertEquals("busy", Patcher.error(1));
        assertArrayEquals(new long[] {Patcher.DONE, big.length, big.length}, await(1));
        assertEquals(big.length, dest.length());

        assertTrue(Patcher.start(1, server.url("/slow"), dest.getPath(), 0, big.length));
        while (Patcher.poll(1)[1] == 0)
            Thread.sleep(10);
        // After cancel, joining the thread named m2patch1 waits for slot 1's transfer to end;
        // every slot is then IDLE and the file is only partly written.
        Patcher.cancel();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("m2patch1"))
                t.join(10000);
        for (int id = 0; id < Patcher.SLOTS; id++)
            assertEquals(Patcher.IDLE, Patcher.poll(id)[0]);
        assertTrue(dest.length() < big.length);
    }

    @Test
    public void pinTakesOnlyACertificate() throws Exception
    {
        // A missing file and a file of plain text are refused; the cert.pem test resource is
        // taken.
        assertFalse(Patcher.pin(new File(tmp.getRoot(), "none.pem").getPath()));
        File text = tmp.newFile();
        Files.write(text.toPath(), "not a certificate".getBytes(StandardCharsets.UTF_8));
        assertFalse(Patcher.pin(text.getPath()));
        assertTrue(Patcher.pin(new File(getClass().getResource("/cert.pem").toURI()).getPath()));
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void deviceFiguresComeFromTheSystem()
    {
        // The fr-rFR qualifier must come back as the tag "fr-FR".
        assertEquals("fr-FR", Patcher.language());

        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        // The test adds wifi to the same capabilities object after setting it, and onWifi then
        // sees it.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        assertFalse(Patcher.onWifi(RuntimeEnvironment.getApplication()));
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        assertTrue(Patcher.onWifi(RuntimeEnvironment.getApplication()));

        // registerStats takes total, free and available blocks, and freeBytes is expected to use
        // the 10 available blocks, not the 20 free ones.
        ShadowStatFs.registerStats("/data/patch", 100, 20, 10);
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, Patcher.freeBytes("/data/patch"));
    }
}
