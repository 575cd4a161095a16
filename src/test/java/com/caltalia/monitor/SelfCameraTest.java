/*
 * Checks the platform's own cameras: opening with incamera type 0, the live stream and its stop
 * and switch, audio both ways, record days and file search, playback with seeking, and
 * downloading. Each test opens the camera first and waits for statuses 2 and 4. Frame sizes are
 * then read from the renderer's queue after clearing it, and the tests check that messages stop
 * once playback or a download ends. Times are built as local strings with time() and turned back
 * into epoch ms with parse().
 */
package com.caltalia.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caltalia.monitor.media.AudioCapture;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

/** The platform's own cameras (incamera type 0) through NativeMan and NativePlayerSelfImpl. */
public class SelfCameraTest extends DartSide {

    /** Local time of the given hour, days ago, plus seconds. */
    private static String time(int daysAgo, int hour, int seconds) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, seconds);
        // Uses the default time zone, the same one parse() reads back with.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime());
    }

    private void openCamera() {
        showView();
        call("incamera", "uuid", "CAL-0101-01", "username", "", "password", "", "type", 0);
        // This path reports no status 1 before 2 and 4.
        assertEquals("searchfile status 2", await("searchfile status"));
        assertEquals("searchfile status 4", await("searchfile status"));
    }

    private void clearFrames() {
        Task.getInstance().m_videoview.gl_render.clearQueue();
    }

    @Test
    public void incameraStreamsToTheViewAndOutcameraStops() throws Exception {
        openCamera();
        // The sub stream (320x180) is shown after opening.
        assertEquals("320x180", newestFrame());
        call("outcamera");
        clearFrames();
        pass(300);
        assertNull(newestFrame());
    }

    @Test
    public void realstopRealplayAndSwitchstream() throws Exception {
        openCamera();
        assertEquals(0, call("realstop"));
        clearFrames();
        pass(300);
        assertNull(newestFrame());
        assertEquals(0L, call("realplay"));
        assertEquals("searchfile status 2", await("searchfile status"));
        assertEquals("searchfile status 4", await("searchfile status"));

        assertEquals(0, call("switchstream", "ismain", true));
        // Switching to the main stream reports status 4 again, after which frames are 640x360.
        await("searchfile status 4");
        clearFrames();
        pass(300);
        assertEquals("640x360", newestFrame());
    }

    @Test
    public void listenPlaysTheCameraAudioAndSpeakCapturesTheMicrophone() {
        final AtomicInteger played = new AtomicInteger();
        // Adds up the bytes written to any AudioTrack while the listener is registered.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            openCamera();
            assertEquals(0, call("listenstart"));
            pass(500);
            assertTrue(played.get() > 0);
            assertEquals(0, call("listenstop"));
            pass(200);
            // The 200 ms lets writes already under way finish; the count must then stay the same
            // over a further 300 ms.
            int stopped = played.get();
            pass(300);
            assertEquals(stopped, played.get());
        } finally {
            // The listener is registered through a static method, so it is removed even when an
            // assertion fails.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
        assertEquals(0, call("speekstart"));
        // speekstart must start the shared AudioCapture, and speekstop must stop it.
        assertTrue(AudioCapture.GetInstance().IsRunning());
        assertEquals(0, call("speekstop"));
        assertFalse(AudioCapture.GetInstance().IsRunning());
    }

    @Test
    public void getrecorddaysAndSearchfileAnswerTheRange() {
        openCamera();
        assertEquals(0L, call("getrecorddays", "timestart", time(3, 0, 0), "timeend", time(1, 0, 0)));
        // From 3 days ago to 1 day ago, inclusive, gives three day flags, all set.
        assertEquals("searchfile getRecordDays {\"errCode\":0, \"data\":{\"recorddays\":\"111\"}}", await("searchfile getRecordDays"));

        assertEquals(0L, call("searchfile", "timestart", time(1, 10, 0), "timeend", time(1, 11, 30)));
        String files = await("searchfile searchFile");
        long ten = parse(time(1, 10, 0));
        // From 10:00 to 11:30 the reply lists two 60 s files, at 10:00 and 11:00, in ms.
        assertEquals("searchfile searchFile [{\"m_start_time\":" + ten + ",\"m_end_time\":" + (ten + 60000)
                + "},{\"m_start_time\":" + (ten + 3600000) + ",\"m_end_time\":" + (ten + 3660000) + "}]", files);
    }

    private static long parse(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
        } catch (Exception e) {
            // The checked ParseException is rethrown unchecked so that callers can use parse
            // inline.
            throw new RuntimeException(e);
        }
    }

    @Test
    public void backplaySeeksAndBackstopEnds() {
        openCamera();
        // Before any searchfile the file is unknown, so backplay answers -1L.
        assertEquals(-1L, call("backplay", "timefilestart", time(1, 10, 0), "timestart", time(1, 10, 20), "timeend", time(1, 11, 0)));
        call("searchfile", "timestart", time(1, 10, 0), "timeend", time(1, 11, 0));
        await("searchfile searchFile");

        // Once the file is listed, backplay answers a positive Long.
        assertTrue((Long) call("backplay", "timefilestart", time(1, 10, 0), "timestart", time(1, 10, 20), "timeend", time(1, 11, 0)) > 0);
        assertEquals("searchfile status 2", await("searchfile status"));
        assertEquals("searchfile status 3", await("searchfile status"));
        long start = parse(time(1, 10, 20)) / 1000;
        int first = Integer.parseInt(await("searchfile playTime").split(" ")[2]);
        // The first playTime is in seconds and must fall within 3 s of 10:00:20.
        assertTrue(first >= start && first < start + 3);

        // A second backplay of the same file answers 0L and seeks to 11:10. The 1.5 s pass and
        // clear drop the older playTime messages.
        assertEquals(0L, call("backplay", "timefilestart", time(1, 10, 0), "timestart", time(1, 11, 10), "timeend", time(1, 11, 0)));
        pass(1500);
        messages.clear();
        int sought = Integer.parseInt(await("searchfile playTime").split(" ")[2]);
        // At least 3590 s past 10:00:20, i.e. 11:00:10 or later.
        assertTrue(sought >= start + 3590);

        assertEquals(0, call("backstop"));
        pass(300);
        messages.clear();
        pass(1200);
        // After backstop settles, no playTime may arrive for 1.2 s.
        assertFalse(messages.toString().contains("playTime"));
    }

    @Test
    public void downloadrecordingWritesTheFileAndStopdownloadStops() throws Exception {
        openCamera();
        File dir = new File(System.getProperty("java.io.tmpdir"), "self-download");
        dir.mkdirs();
        File file = new File(dir, "rec.mp4");
        file.delete();
        assertEquals(0, call("downloadrecording", "timefilestart", time(1, 10, 0), "timefileend", time(1, 10, 1),
                "downloadpath", dir.getPath() + "/", "filename", "rec"));
        assertTrue(await("downloadrecording downloadstate {\"state\":1").contains("\"percent\":"));
        assertEquals("downloadrecording downloadstate {\"state\":2, \"percent\":100, \"path\":\"" + file.getPath() + "\"}",
                await("downloadrecording downloadstate {\"state\":2"));
        assertTrue(file.length() > 0);

        call("downloadrecording", "timefilestart", time(1, 11, 0), "timefileend", time(1, 11, 1),
                "downloadpath", dir.getPath() + "/", "filename", "rec2");
        assertEquals(0, call("stopdownload"));
        // The second download is stopped right after it starts, and no completion may follow
        // within 3.5 s.
        pass(3500);
        assertFalse(messages.toString().contains("\"state\":2"));
    }
}
