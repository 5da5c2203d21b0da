/*
 * Tests DownloadTask resuming a partial file, and stopping on pause or cancel, with a file served
 * by the local game server. run() builds a task whose listener records each callback as a word and
 * each progress as a number, optionally pauses or cancels it before execute, then settles until a
 * final callback arrives. The test writes half the file to disk first, so every run starts from
 * that partial download.
 */
package com.torderia.common.utils.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gameserver.AppStart;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

    /**
     * Set by the test before run() passes it to execute.
     */
    private String url;

    /** Runs one task to its end; its callbacks in order, progress as numbers. */
    private List<String> run(boolean pause, boolean cancel) {
        List<String> events = new ArrayList<>();
        DownloadTask task = new DownloadTask(new DownloadListener() {
            public void onProgress(int progress) {
                events.add(String.valueOf(progress));
            }

            public void onSuccess(DownloadTask t) {
                events.add("success");
            }

            public void onFail(DownloadTask t) {
                events.add("fail");
            }

            public void onPaused(DownloadTask t) {
                events.add("paused");
            }

            public void onCanceled(DownloadTask t) {
                events.add("canceled");
            }
        });
        // Pausing or cancelling before execute makes the task stop without writing, so the half
        // file keeps its length.
        if (pause) {
            task.pauseDownload();
        }
        if (cancel) {
            task.cancelDownload();
        }
        task.execute(url);
        // Progress events start with a digit, so the loop ends at the first word event, the final
        // callback, or after 80 rounds of 250 ms.
        for (int i = 0; i < 80 && (events.isEmpty() || Character.isDigit(events.get(events.size() - 1).charAt(0))); i++) {
            AppStart.settle(250);
        }
        return events;
    }

    @Test
    public void goesOnFromPartialFileAndStopsOnPauseOrCancel() throws Exception {
        AppStart.launch();
        url = AppStart.server.url() + "/download/part.apk";
        byte[] whole;
        // Fetched whole straight from the server to compare against the downloaded file.
        try (InputStream in = new URL(url).openStream()) {
            whole = in.readAllBytes();
        }
        File file = new File(DownloadTask.getDownloadFilePath(url));
        file.getParentFile().mkdirs();
        // Putting the first half where DownloadTask looks makes the next run resume from it.
        Files.write(file.toPath(), Arrays.copyOf(whole, whole.length / 2));

        assertEquals(List.of("paused"), run(true, false));
        assertEquals(whole.length / 2, file.length());
        assertEquals(List.of("canceled"), run(false, true));
        assertEquals(whole.length / 2, file.length());

        // Range: the first progress already counts the half on disk
        List<String> events = run(false, false);
        assertEquals("success", events.get(events.size() - 1));
        assertTrue(events.toString(), Integer.parseInt(events.get(0)) >= 50);
        // The progress reported just before success is 100.
        assertEquals("100", events.get(events.size() - 2));
        assertArrayEquals(whole, Files.readAllBytes(file.toPath()));
        // already whole: the server answers 416
        assertEquals(List.of("success"), run(false, false));
        assertArrayEquals(whole, Files.readAllBytes(file.toPath()));
    }
}
