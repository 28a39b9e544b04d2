/*
 * Downloads patch files and a text manifest over HTTP on background threads, tracking each
 * transfer in one of four slots that callers poll. A start call claims a slot through take, which
 * stores a fresh generation and the starting counts, and then a named thread runs download,
 * downloadRange or fetchText. Each worker loop writes bytes, updates the slot's counters and
 * checks its generation before every chunk. Every worker ends through finish, which releases the
 * slot and publishes status and error only if its generation is still current, so cancel silences
 * running workers by bumping all generations. pin sets the socket factory for later connections,
 * and setBackground throttles all loops through one shared counter and deadline.
 */
package com.fenronor.mobile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.StatFs;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Background downloader for patch files, one transfer per slot.
 *
 *  - Resume is checked, not assumed. The server's Content-Range start must
 *    equal the requested offset, and the size the server reports must equal
 *    the expected size.
 *  - Ranged fetches write their slice at its offset in the destination file.
 *  - State, byte counts and errors are polled per slot. Each transfer carries
 *    a generation handed out by take(); a finisher holding an old generation
 *    never overwrites the state of a newer transfer.
 */
public final class Patcher {

    public static final int IDLE = 0;           // not running
    public static final int RUNNING = 1;
    public static final int DONE = 2;           // all expected bytes written
    public static final int FAILED = 3;         // error(id) says why
    /**
     * Reported for a 416 response and for a 206 whose Content-Range start differs from the
     * requested offset in download; downloadRange reports any mismatched range as FAILED instead.
     */
    public static final int RANGE_GONE = 4;     // server does not serve the requested offset

    /**
     * Slot ids run from 0 to SLOTS-1; start and startRange reject other ids, and slot 0 is shared
     * with the manifest fetch.
     */
    public static final int SLOTS = 4;

    /** Manifest text; "" until a fetchText finishes, then the body. */
    public static volatile String text = "";

    /**
     * fetchText always uses this slot, so a manifest fetch and a file transfer in slot 0 exclude
     * each other through take's busy check.
     */
    private static final int SLOT_TEXT = 0;

    /**
     * Holds one of the status constants above; written by take, finish and cancel, and read by
     * poll.
     */
    private static final AtomicIntegerArray state = new AtomicIntegerArray(SLOTS);
    /**
     * In download this is the absolute file offset, starting at resumeFrom; in downloadRange it is
     * the count within the slice, starting at 0.
     */
    private static final AtomicLongArray bytes = new AtomicLongArray(SLOTS);
    /**
     * The value bytes should end at: the whole file size in download, the slice length in
     * downloadRange, and the body size after fetchText.
     */
    private static final AtomicLongArray total = new AtomicLongArray(SLOTS);
    private static final AtomicReferenceArray<String> error =
            new AtomicReferenceArray<String>(SLOTS);
    /**
     * Bumped by take and by cancel; a worker counts as current only while this equals the number
     * it was given.
     */
    private static final AtomicIntegerArray generation = new AtomicIntegerArray(SLOTS);
    /**
     * 0 when free and -1 while take is claiming it; otherwise it holds the generation of the
     * worker that owns the slot, and only that worker's finish releases it.
     */
    private static final AtomicIntegerArray owner = new AtomicIntegerArray(SLOTS);
    /**
     * Each worker registers its connection here so cancel can disconnect it.
     */
    private static final AtomicReferenceArray<HttpURLConnection> live =
            new AtomicReferenceArray<HttpURLConnection>(SLOTS);
    /**
     * Set by pin; null keeps the platform's default trust for https.
     */
    private static volatile SSLSocketFactory pinned = null;

    /* Background throttle. 0 = foreground: pull at full speed. >0 = backgrounded:
       after every 512 KiB written, the download loops sleep for this many ms. */
    private static volatile int backgroundPauseMs = 0;
    /**
     * Bytes written across all slots since the last pause was armed, so concurrent transfers reach
     * the threshold together.
     */
    private static final AtomicInteger backgroundBytes = new AtomicInteger();
    /**
     * Elapsed-realtime deadline that every loop sleeps until; it is shared by all slots.
     */
    private static final AtomicLong backgroundUntilMs = new AtomicLong();

    /** Flip the download loops to/from background-throttled mode. */
    public static void setBackground(boolean on) {
        // A 400 ms pause per 512 KiB limits background throughput to about 1.25 MiB/s from the
        // pauses alone; with 256 KiB chunks, a pause is armed after every second full chunk.
        backgroundPauseMs = on ? 400 : 0;
    }

    /** Arms a pause once enough bytes were written and sleeps out any pause
     *  still running. Called after each written chunk. */
    private static void backgroundPause(int chunk) {
        // Read once per call; bytes written while throttling is off are not counted toward the
        // threshold.
        final int pauseMs = backgroundPauseMs;
        if (pauseMs <= 0) return;
        // Example: two 256 KiB chunks bring the counter to 524288, which arms a 400 ms deadline
        // and resets the count to 0.
        if (backgroundBytes.addAndGet(chunk) >= 512 * 1024) {
            backgroundBytes.set(0);
            backgroundUntilMs.set(SystemClock.elapsedRealtime() + pauseMs);
        }
        // Sleeping only for the time left, not the full pause, means every thread that arrives
        // during a pause waits until the same deadline.
        final long wait = backgroundUntilMs.get() - SystemClock.elapsedRealtime();
        if (wait > 0) {
            // Restores the interrupt flag for the caller; the download loop itself carries on.
            try { Thread.sleep(wait); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    /** The device's current language tag ("en-US"), "" when it cannot be read. */
    public static String language() {
        // Any failure in the locale lookup gives an empty tag instead of propagating.
        try { return java.util.Locale.getDefault().toLanguageTag(); }
        catch (Exception e) { return ""; }
    }

    /** Trust only the X.509 certificate in the given file for later https
     *  connections. Hostname verification stays on. */
    public static boolean pin(final String pinsPath) {
        final File pins = new File(pinsPath);
        if (!pins.isFile()) return false;   // no pin file: the default trust store applies
        try (final InputStream in = new FileInputStream(pins)) {
            // Reads one certificate from the file; a parse failure lands in the catch and leaves
            // any earlier pinned factory in place.
            final Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
            final KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initializes an empty store, which is required before entries can be
            // added.
            store.load(null, null);
            store.setCertificateEntry("patch", cert);
            final TrustManagerFactory factory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(store);
            final SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers and a null random source select the defaults, so only trust is
            // narrowed to the single certificate.
            context.init(null, factory.getTrustManagers(), null);
            // Takes effect only for connections opened after this write; running transfers keep
            // the factory they started with.
            pinned = context.getSocketFactory();
            return true;
        } catch (final Exception e) {
            return false;
        }
    }

    /**
     * All three workers open their connections here, so the user agent and any pinned factory
     * apply to every fetch; plain http URLs skip the factory.
     */
    private static HttpURLConnection open(final String url) throws Exception {
        final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("User-Agent", "FenroNor Patcher");
        final SSLSocketFactory factory = pinned;
        if (factory != null && c instanceof HttpsURLConnection)
            ((HttpsURLConnection) c).setSSLSocketFactory(factory);
        return c;
    }

    /** [state, bytes, total]. */
    public static long[] poll(final int id) {
        // The three reads are not atomic together, so a poll that races a worker can pair a newer
        // byte count with an older state.
        return new long[] {state.get(id), bytes.get(id), total.get(id)};
    }

    public static String error(final int id) {
        // The entry is null only before anything has written the slot; null becomes an empty
        // string.
        final String v = error.get(id);
        return v == null ? "" : v;
    }

    private static void finish(final int id, final int generation, final int status,
                               final String failure, final String body, final long size) {
        // Releases the slot before the generation check, so even a cancelled worker frees it, but
        // only while owner still holds this worker's generation.
        owner.compareAndSet(id, generation, 0);
        // After cancel or a newer take, state and error stay as that caller left them.
        if (!current(id, generation)) return;
        // Only fetchText passes a body, and size is its byte count, so bytes and total end equal.
        if (body != null) {
            text = body;
            bytes.set(id, size);
            total.set(id, size);
        }
        error.set(id, failure == null ? "" : failure);
        state.set(id, status);
    }

    /**
     * Claims ownership before bumping the slot's generation, so a refused call leaves the running
     * transfer's generation alone and each claim gets a fresh number. Increments start from 0, so
     * the first generation handed out is 1 and 0 can mean "refused". Ownership passes only from
     * 0, so a second start on an owned slot returns 0 with error "busy".
     */
    private static int take(final int id, final long completed, final long expected) {
        // -1 marks a claim in progress, so no second caller gets past this compareAndSet before
        // the generation is stored.
        if (!owner.compareAndSet(id, 0, -1)) {
            error.set(id, "busy");
            return 0;
        }
        final int generation = Patcher.generation.incrementAndGet(id);
        owner.set(id, generation);
        bytes.set(id, completed);
        total.set(id, expected);
        error.set(id, "");
        // Set before the thread starts, so the first poll already shows RUNNING with the starting
        // counts.
        state.set(id, RUNNING);
        return generation;
    }

    /** Start downloading url into dest, appending at resumeFrom.
     *  expectedTotal < 0 means the size is not known in advance.
     *  Only the size is checked here, not the content. */
    public static boolean start(final int id, final String url, final String dest,
                                final long resumeFrom, final long expectedTotal) {
        // Checked before take, since take indexes the arrays directly.
        if (id < 0 || id >= SLOTS) return false;
        // resumeFrom seeds bytes, and expectedTotal seeds total, possibly as a negative value,
        // until the response fixes it.
        final int generation = take(id, resumeFrom, expectedTotal);
        if (generation == 0) return false;
        new Thread(new Runnable() {
            public void run() {
                download(id, generation, url, dest, resumeFrom, expectedTotal);
            }
        }, "m2patch" + id).start();
        return true;
    }

    /** Fetch the bytes [from, toExclusive) of a file of manifestTotal bytes into
     *  the same offsets of dest. */
    public static boolean startRange(final int id, final String url, final String dest,
                                     final long from, final long toExclusive,
                                     final long manifestTotal) {
        // Example: from 100, toExclusive 200 and manifestTotal 500 pass; toExclusive 600 is
        // refused without touching the slot.
        if (id < 0 || id >= SLOTS || from < 0 || toExclusive <= from
                || toExclusive > manifestTotal) return false;
        // bytes counts from 0 within the slice, and total is the slice length, which is 100 in the
        // example above.
        final int generation = take(id, 0, toExclusive - from);
        if (generation == 0) return false;
        new Thread(new Runnable() {
            public void run() {
                downloadRange(id, generation, url, dest, from, toExclusive, manifestTotal);
            }
        }, "m2patch" + id).start();
        return true;
    }

    /** One-shot: fetch a URL body (the manifest) into Patcher.text, using slot 0. */
    public static boolean fetchTextStart(final String url) {
        // total stays 0 until the body arrives, since the manifest size is not known beforehand.
        final int generation = take(SLOT_TEXT, 0, 0);
        if (generation == 0) return false;
        // Cleared only after a successful claim, so a refused call leaves the previous manifest
        // readable.
        text = "";
        new Thread(new Runnable() {
            public void run() {
                fetchText(generation, url);
            }
        }, "m2patch" + SLOT_TEXT).start();
        return true;
    }

    /**
     * Bumps every slot's generation, so each worker finds itself stale at its next chunk check and
     * its finish changes nothing, then disconnects any registered connection so a blocked read can
     * end before its timeout.
     */
    public static void cancel() {
        for (int id = 0; id < SLOTS; ++id) {
            generation.incrementAndGet(id);
            final HttpURLConnection connection = live.get(id);
            if (connection != null) {
                try { connection.disconnect(); } catch (final Exception ignored) {}
            }
            // Set here because finish returns before writing state once the generation has moved;
            // ownership stays with the old worker until its finish runs, so a start in the
            // meantime returns busy.
            state.set(id, IDLE);
        }
    }

    private static boolean current(final int id, final int generation) {
        return Patcher.generation.get(id) == generation;
    }

    /**
     * Runs on the slot's thread and sends one GET, with an open-ended Range when resuming. It
     * checks the status and sizes, then streams the body into dest. The finally block hands the
     * outcome to finish on every path, early returns included.
     */
    private static void download(final int id, final int generation, final String url,
                                 final String dest, final long resumeFrom,
                                 long expectedTotal) {
        String error = "";
        int status = FAILED;
        FileOutputStream output = null;
        InputStream input = null;
        HttpURLConnection connection = null;
        long offset = resumeFrom;
        try {
            final File directory = new File(dest).getParentFile();
            // The second isDirectory check covers another thread creating the directory between
            // the first check and mkdirs.
            if (directory != null && !directory.isDirectory() && !directory.mkdirs()
                    && !directory.isDirectory()) {
                error = "cannot create " + directory.getName();
                return;
            }
            connection = open(url);
            live.set(id, connection);
            // 20 s limits for connecting and for each read; a stalled read surfaces as an
            // exception that the catch below reports.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            /* The writer counts bytes, so the body must arrive uncompressed. */
            connection.setRequestProperty("Accept-Encoding", "identity");
            // Range is sent only for a positive offset; from 0, a plain GET is expected to get a
            // 200.
            if (resumeFrom > 0)
                connection.setRequestProperty("Range", "bytes=" + resumeFrom + "-");

            final int code = connection.getResponseCode();
            // Mapped to RANGE_GONE rather than FAILED so the caller can tell that the offset
            // itself was refused.
            if (code == 416) {
                // The server does not serve the offset we asked for.
                error = "range gone";
                status = RANGE_GONE;
                return;
            }
            if (code == 200 || code == 206) {
                // 200 + resumeFrom means the server ignored the Range. Writing
                // its whole body at an offset would corrupt the file; restart.
                final long size;
                final boolean append;
                if (code == 206) {
                    final String contentRange = connection.getHeaderField("Content-Range");
                    // "bytes 2183-9182816/9182817" -> start 2183, full size.
                    if (contentRange == null || !contentRange.startsWith("bytes ")) {
                        error = "no Content-Range";
                        return;
                    }
                    // Example: "bytes 2183-9182816/9182817" splits into "2183-9182816" and
                    // "9182817"; a malformed number throws and ends in the catch as FAILED.
                    final String[] halves = contentRange.substring(6).split("/");
                    final long start = Long.parseLong(halves[0].split("-")[0].trim());
                    // A "*" total or a missing total leaves served at -1, which skips the size
                    // comparison.
                    final long served = halves.length > 1 && !halves[1].trim().equals("*")
                            ? Long.parseLong(halves[1].trim()) : -1;
                    if (start != resumeFrom) {
                        error = "range start " + start;
                        status = RANGE_GONE;
                        return;
                    }
                    // If either size is unknown (negative), the comparison is skipped.
                    if (served >= 0 && expectedTotal >= 0 && served != expectedTotal) {
                        error = "server size " + served + " differs from the manifest";
                        return;
                    }
                    append = true;
                    // Here the content length is only the remaining part, 9180634 for the header
                    // example above, not the whole file.
                    size = connection.getContentLengthLong();
                } else {
                    // A 200 body is the whole file, so its length is compared directly with
                    // expectedTotal.
                    if (expectedTotal >= 0 && connection.getContentLengthLong() >= 0
                            && connection.getContentLengthLong() != expectedTotal) {
                        error = "server size " + connection.getContentLengthLong()
                                + " differs from the manifest";
                        return;
                    }
                    append = false;
                    size = connection.getContentLengthLong();
                }
                // Without a length the end cannot be verified, so nothing is written.
                if (size < 0) {
                    error = "unknown length";
                    return;
                }
                // An unknown total is derived: resuming at 2183 with 9180634 bytes remaining gives
                // 9182817; for a 200 it is just the body length.
                if (expectedTotal < 0) expectedTotal = (append ? resumeFrom : 0) + size;
                // A 200 after a Range request restarts at 0, and opening without append truncates
                // the file.
                offset = append ? resumeFrom : 0;

                // Guarded so a cancelled worker doesn't overwrite counters that a newer take has
                // already set.
                if (current(id, generation)) {
                    bytes.set(id, offset);
                    total.set(id, expectedTotal);
                }
                input = connection.getInputStream();
                // Appending writes after whatever the file already holds, so the file's length
                // must equal resumeFrom for bytes to land at the right offsets.
                output = new FileOutputStream(dest, append);
                final byte[] buffer = new byte[256 * 1024];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    // Checked before writing, so no further chunk reaches the file after a cancel.
                    if (!current(id, generation)) {
                        error = "cancelled";
                        return;
                    }
                    offset += read;
                    // Checked before writing, so an overlong body never puts extra bytes into
                    // dest; chunks written earlier stay in the file.
                    if (offset > expectedTotal) {
                        error = "more bytes than the manifest says";
                        return;
                    }
                    output.write(buffer, 0, read);
                    backgroundPause(read);
                    bytes.set(id, offset);
                }
                output.flush();
                // Only an exact match becomes DONE; closing explicitly here lets a close failure
                // become the error instead of being lost.
                if (offset == expectedTotal) {
                    try {
                        output.close();
                        status = DONE;
                    } catch (final Exception close) {
                        error = "close: " + close.getMessage();
                        status = FAILED;
                    }
                } else {
                    // A short read that still looks clean is not a complete file.
                    error = "connection ended early";
                }
            } else {
                error = "HTTP " + code;
            }
        } catch (final Exception e) {
            error = e.getClass().getSimpleName() + ": " + e.getMessage();
        } finally {
            // Runs on every path; closing an already closed FileOutputStream is harmless, and a
            // close failure here downgrades DONE to FAILED.
            if (output != null) {
                try { output.close(); }
                catch (final Exception closeFailure) {
                    if (status == DONE) {
                        status = FAILED;
                        error = "close: " + closeFailure.getMessage();
                    }
                }
            }
            if (input != null) {
                try { input.close(); } catch (final Exception ignored) {}
            }
            /* After a clean transfer the connection is left open so that
               HttpURLConnection can keep it alive for reuse; disconnect()
               only when something failed. */
            if (connection != null && status != DONE) {
                try { connection.disconnect(); } catch (final Exception ignored) {}
            }
            // compareAndSet leaves the entry alone if a newer worker has already registered its
            // own connection.
            live.compareAndSet(id, connection, null);
            // Runs last, after the streams are closed, so DONE is published only once the file is
            // written and closed.
            finish(id, generation, status, error, null, 0L);
        }
    }

    /**
     * Fetches a closed byte range with a single GET and writes it at from through a
     * RandomAccessFile, so several slots can fill different slices of one file. Unlike download,
     * it insists on a 206 and checks both bounds of Content-Range.
     */
    private static void downloadRange(final int id, final int generation,
                                      final String url, final String dest,
                                      final long from, final long toExclusive,
                                      final long manifestTotal) {
        String error = "";
        int status = FAILED;
        RandomAccessFile output = null;
        InputStream input = null;
        HttpURLConnection connection = null;
        long offset = 0L;
        try {
            connection = open(url);
            live.set(id, connection);
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Accept-Encoding", "identity");
            // HTTP range ends are inclusive: from 100 and toExclusive 200 request bytes=100-199.
            connection.setRequestProperty("Range", "bytes=" + from + "-" + (toExclusive - 1));
            final int response = connection.getResponseCode();
            if (response != 206) {
                // A 200 carries the whole file, which cannot be placed at this slice's offset.
                error = response == 200 ? "the server ignores ranges" : "HTTP " + response;
                return;
            }
            final String rangeHeader = connection.getHeaderField("Content-Range");
            if (rangeHeader == null || !rangeHeader.startsWith("bytes ")) {
                error = "no Content-Range";
                return;
            }
            final String[] parts = rangeHeader.substring(6).split("/");
            final String[] bounds = parts[0].split("-");
            final long start = Long.parseLong(bounds[0].trim());
            // A header without a dash makes bounds[1] throw, and the catch reports it as FAILED.
            final long end = Long.parseLong(bounds[1].trim());
            final long servedTotal = parts.length > 1 && !parts[1].trim().equals("*")
                    ? Long.parseLong(parts[1].trim()) : -1;
            // Any deviation in either bound ends as FAILED here, not RANGE_GONE.
            if (start != from || end != toExclusive - 1) {
                error = "range " + start + "-" + end + " instead of "
                        + from + "-" + (toExclusive - 1);
                return;
            }
            if (servedTotal >= 0 && servedTotal != manifestTotal) {
                error = "server size " + servedTotal + " differs from the manifest";
                return;
            }
            // An unknown content length (-1) skips this check; the loop's byte count still
            // enforces the slice length.
            if (connection.getContentLengthLong() >= 0
                    && connection.getContentLengthLong() != toExclusive - from) {
                error = "length " + connection.getContentLengthLong()
                        + " instead of " + (toExclusive - from);
                return;
            }
            input = connection.getInputStream();
            // "rw" creates the file if it is absent and does not truncate it, so slices written by
            // other slots survive.
            output = new RandomAccessFile(dest, "rw");
            // Seeking past the current end is allowed; the write then extends the file.
            output.seek(from);
            final byte[] buffer = new byte[256 * 1024];
            int read;
            while ((read = input.read(buffer)) > 0) {
                if (!current(id, generation)) {
                    error = "cancelled";
                    return;
                }
                offset += read;
                if (offset > toExclusive - from) {
                    error = "more bytes than the range";
                    return;
                }
                output.write(buffer, 0, read);
                backgroundPause(read);
                bytes.set(id, offset);
            }
            // A clean end of stream that stops short of the slice length is still a failure.
            if (offset != toExclusive - from) {
                error = "connection ended early";
                return;
            }
            try {
                output.close();
                status = DONE;
            } catch (final Exception close) {
                error = "close: " + close.getMessage();
                status = FAILED;
            }
        } catch (final Exception e) {
            error = e.getClass().getSimpleName() + ": " + e.getMessage();
        } finally {
            if (output != null) try { output.close(); } catch (final Exception ignored) {}
            if (input != null) try { input.close(); } catch (final Exception ignored) {}
            if (connection != null && status != DONE)
                try { connection.disconnect(); } catch (final Exception ignored) {}
            live.compareAndSet(id, connection, null);
            finish(id, generation, status, error, null, 0L);
        }
    }

    /**
     * Reads the whole body into memory, capped at 8 MiB, and decodes it as UTF-8. It then passes
     * the text to finish, which publishes it to text only if this fetch is still current.
     */
    private static void fetchText(final int generation, final String url) {
        String error = "";
        int status = FAILED;
        String body = null;
        long read = 0;
        HttpURLConnection connection = null;
        InputStream input = null;
        try {
            connection = open(url);
            live.set(SLOT_TEXT, connection);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept-Encoding", "identity");
            final int code = connection.getResponseCode();
            // Any other code, including 206, is reported as "HTTP" followed by the code.
            if (code != 200) {
                error = "HTTP " + code;
                return;
            }
            input = connection.getInputStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buf = new byte[65536];
            int n;
            while ((n = input.read(buf)) > 0) {
                if (!current(SLOT_TEXT, generation)) {
                    error = "cancelled";
                    return;
                }
                read += n;
                // Checked before buffering, so at most 8388608 bytes are kept; an 8388609-byte
                // body fails on its last chunk.
                if (read > 8 * 1024 * 1024) { error = "manifest too large"; return; }
                out.write(buf, 0, n);
            }
            // Decoded only after the whole body has arrived, so multi-byte characters split across
            // reads stay intact.
            body = new String(out.toByteArray(), "UTF-8");
            status = DONE;
        } catch (final Exception e) {
            error = e.getClass().getSimpleName() + ": " + e.getMessage();
        } finally {
            if (input != null) try { input.close(); } catch (final Exception ignored) {}
            if (connection != null && status != DONE)
                try { connection.disconnect(); } catch (final Exception ignored) {}
            live.compareAndSet(SLOT_TEXT, connection, null);
            // read is passed as the size, but finish uses it only when body is set, which happens
            // only on DONE.
            finish(SLOT_TEXT, generation, status, error, body, read);
        }
    }

    /** Whether the active network is Wi-Fi or Ethernet. */
    public static boolean onWifi(final Context context) {
        // Any exception gives false; a null capabilities result, as when there is no active
        // network, also gives false.
        try {
            final ConnectivityManager connectivity =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkCapabilities capabilities =
                    connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
            return capabilities != null
                    && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
        } catch (final Exception e) {
            return false;
        }
    }

    /** Free bytes at a path, 0 when it cannot be asked. */
    public static long freeBytes(final String path) {
        try {
            // Counts only the blocks available to unprivileged use; a path that cannot be queried
            // throws and gives 0.
            return new StatFs(path).getAvailableBytes();
        } catch (final Exception e) {
            return 0;
        }
    }
}
