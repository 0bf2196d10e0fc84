/*
 * Checks that ProgressRequestBody passes every byte of a wrapped request body through unchanged
 * and reports progress to a listener on the main thread. An inner body writes a fixed 10000-byte
 * payload in 100 flushed chunks of 100 bytes, so each chunk is exactly one percent.
 * writeOffMainThread runs writeTo on its own thread and joins it. The tests then drain the main
 * looper and read the three lists the listener fills. JUnit builds a new instance for each test,
 * so those lists start empty every time.
 */
package com.jalnobex.body;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalnobex.callback.ProgressListener;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProgressRequestBodyTest {

    /**
     * 10000 bytes makes each 100-byte chunk one percent of the total.
     */
    private static final byte[] DATA = new byte[10000];

    static {
        for (int i = 0; i < DATA.length; i++) {
            // 251 is prime, so the pattern does not line up with the 100-byte chunks or with 256.
            // For example, bytes 0 and 251 are both 0, while byte 100 is 100. A dropped or
            // reordered chunk would therefore fail assertArrayEquals.
            DATA[i] = (byte) (i % 251);
        }
    }

    /** Writes DATA in 100 flushed chunks, one percent each. */
    private final RequestBody body = new RequestBody() {
        @Override
        public MediaType contentType() {
            return MediaType.get("application/octet-stream");
        }

        @Override
        public long contentLength() {
            // The wrapper gets this total of 10000, and against it each 100-byte write counts as
            // the one-percent step the tests expect.
            return DATA.length;
        }

        @Override
        public void writeTo(BufferedSink sink) throws java.io.IOException {
            for (int i = 0; i < 100; i++) {
                sink.write(DATA, i * 100, 100);
                // Flushing after each chunk pushes the 100 bytes on through the sink handed in, so
                // the tests can expect one report per chunk.
                sink.flush();
            }
        }
    };

    /**
     * Filled in callback order; the three lists stay index-aligned, with one entry per onProgress
     * call.
     */
    private final List<Integer> steps = new ArrayList<>();
    private final List<Boolean> done = new ArrayList<>();
    private final List<Thread> threads = new ArrayList<>();

    private final ProgressListener listener = new ProgressListener() {
        @Override
        public void onProgress(int percent, long bytesWritten, long totalBytes, boolean isDone) {
            steps.add(percent);
            done.add(isDone);
            // Recorded so the test can check that every callback ran on the main looper's thread.
            threads.add(Thread.currentThread());
        }
    };

    /** Writes on another thread, as OkHttp does, and returns what reached the sink. */
    private byte[] writeOffMainThread(final ProgressRequestBody progressBody) throws Exception {
        // The Buffer is the final sink; readByteArray at the end drains everything that reached
        // it.
        final Buffer out = new Buffer();
        Thread writer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    progressBody.writeTo(out);
                } catch (java.io.IOException e) {
                    // An exception here ends only the writer thread and does not reach join, so
                    // the caller sees the failure through the bytes that never arrived.
                    throw new RuntimeException(e);
                }
            }
        });
        writer.start();
        // join makes the write finish before the buffer is read. Until the main looper is idled,
        // any posted callbacks stay queued, which is why steps is still empty right after.
        writer.join();
        return out.readByteArray();
    }

    /**
     * The expected percent sequence starts at 1, so the test also requires that no 0 is reported
     * before the first chunk.
     */
    private static List<Integer> oneToHundred() {
        List<Integer> list = new ArrayList<>();
        for (int i = 1; i <= 100; i++) {
            list.add(i);
        }
        return list;
    }

    @Test
    public void passesEveryByteAndReportsEachStepOnceOnTheMainThread() throws Exception {
        ProgressRequestBody progressBody = new ProgressRequestBody(body, listener, "file", "tag");

        assertArrayEquals(DATA, writeOffMainThread(progressBody));
        // Nothing reaches the listener off the main thread.
        assertTrue(steps.isEmpty());

        // idle runs every task queued on the main looper, which delivers the reports posted during
        // the write.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(oneToHundred(), steps);
        // Only the last report, index 99 or 100 percent, carries isDone true; the one before it,
        // at 99 percent, does not.
        assertEquals(Boolean.TRUE, done.get(99));
        assertEquals(Boolean.FALSE, done.get(98));
        for (Thread thread : threads) {
            assertEquals(Looper.getMainLooper().getThread(), thread);
        }
    }

    @Test
    public void eachWriteGoesToItsOwnSink() throws Exception {
        ProgressRequestBody progressBody = new ProgressRequestBody(body, listener, "file", "tag");

        // The same wrapper writes twice into fresh buffers. Each buffer must hold the full payload
        // once, and the second write must count from 1 again rather than going past 100, giving
        // 200 reports in all.
        assertArrayEquals(DATA, writeOffMainThread(progressBody));
        assertArrayEquals(DATA, writeOffMainThread(progressBody));

        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> expected = oneToHundred();
        expected.addAll(oneToHundred());
        assertEquals(expected, steps);
    }
}
