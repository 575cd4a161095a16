/*
 * Drives the HiXin camera path (incamera type 1) by issuing commands by name and checking the
 * immediate results, the awaited status and reply messages, the sizes of frames reaching the
 * renderer and the log lines written under the "java" tag. The helpers build on each other: open
 * connects, statuses checks the status messages in order, and search opens the camera and lists
 * the last day's recordings. The backplay, download and unlisted-file tests take their file starts
 * from search. The assertions expect the camera to give a 640x360 main stream and a 320x180 sub
 * stream, and files 20 s long that start on the hour.
 */
package com.caltalia.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.caltalia.monitor.nativesdk.hixinsdk.HiXinSdkImpl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HiXinCameraTest extends DartSide {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The view is shown before incamera. The call answers 0 at once, and the connection's progress
     * arrives later as status messages.
     */
    private void open(String password) {
        showView();
        assertEquals(0, call("incamera", "uuid", "CALH-000101-AAAAA", "username", "", "password", password,
                "type", 1));
    }

    /**
     * Each expected value must match the next awaited status message, in order; statuses(1, 2, 4)
     * needs "searchfile status 1", then 2, then 4.
     */
    private void statuses(int... expected) {
        for (int status : expected)
            assertEquals("searchfile status " + status, await("searchfile status "));
    }

    /**
     * Formats in the default time zone at whole-second precision, so the milliseconds of ms are
     * dropped.
     */
    private static String at(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(ms));
    }

    /** The size of the newest frame the renderer got in ms after its queue was emptied, or null. */
    private String frameIn(long ms) throws Exception {
        // The queue is cleared first so that a frame rendered before the wait can't count.
        Task.getInstance().m_videoview.gl_render.clearQueue();
        pass(ms);
        return newestFrame();
    }

    private void awaitLog(String text) {
        // Checks the log up to 500 times, with 20 ms passing after each round (about 10 s in all);
        // the first check comes before any wait.
        for (int i = 0; i < 500; i++, pass(20))
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("java"))
                if (item.msg.startsWith(text))
                    return;
        fail("no log " + text);
    }

    /** Opens the camera, asking before login for the last day's files: their starts, in order. */
    private List<Long> search() throws Exception {
        open("");
        long now = System.currentTimeMillis();
        // The window runs from 86400000 ms (24 h) ago to now.
        assertEquals(0L, call("searchfile", "timestart", at(now - 86400000L), "timeend", at(now)));
        String reply = await("searchfile searchFile ");
        statuses(1);
        // The reply is a text prefix followed by a JSON array, so parsing starts at the first '['.
        JSONArray files = new JSONArray(reply.substring(reply.indexOf('[')));
        List<Long> starts = new ArrayList<>();
        for (int i = 0; i < files.length(); i++) {
            long start = files.getJSONObject(i).getLong("m_start_time");
            // Each listed file lasts exactly 20 s and starts on a whole hour of epoch time.
            assertEquals(start + 20000, files.getJSONObject(i).getLong("m_end_time"));
            assertEquals(0L, start % 3600000L);
            starts.add(start);
        }
        // Sorted here because the test does not rely on the reply's order.
        Collections.sort(starts);
        return starts;
    }

    /**
     * The end is the listed end, start + 20000. The name has no extension; the download test
     * expects ".yuv" to be added.
     */
    private Object download(String name, long start) {
        return call("downloadrecording", "downloadpath", tmp.getRoot().getPath(), "filename", name,
                "timefilestart", at(start), "timefileend", at(start + 20000));
    }

    @Test
    public void incameraShowsTheMainStreamPausedByPlayorpauseUntilOutcamera() throws Exception {
        open("");
        statuses(1, 2, 4);
        assertEquals("640x360", frameIn(300));
        assertEquals(0, call("playorpause", "ispause", true));
        // The 200 ms lets frames already in flight arrive before the queue is cleared.
        pass(200);
        assertNull(frameIn(400));
        assertEquals(0, call("playorpause", "ispause", false));
        assertEquals("640x360", frameIn(300));
        // A live pause must not show up in the log as the ioctrl that the playback pause sends.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("java"))
            assertFalse("a playback's pause command", item.msg.equals("HiCamera sendIOCtrl 16768"));
        assertEquals(0, call("outcamera"));
        pass(300);
        // Cleared after the stop settles, so any later message would mean outcamera left something
        // running.
        messages.clear();
        assertNull(frameIn(500));
        assertTrue(messages.toString(), messages.isEmpty());
    }

    @Test
    public void incameraReportsWrongPasswordAndMissingUid() {
        open("secret");
        statuses(-2);
        // An empty uid gives status -3; the call's own result is not checked here.
        call("incamera", "uuid", "", "username", "", "password", "", "type", 1);
        statuses(-3);
    }

    @Test
    public void switchstreamAndRealplayRestartTheLiveView() throws Exception {
        open("");
        statuses(1, 2, 4);
        assertEquals(0, call("switchstream", "ismain", false));
        // Switching streams reports 0 for the closed connection, then reconnects through 1, 2 and
        // 4.
        statuses(0, 1, 2, 4);
        assertEquals("320x180", frameIn(300));
        assertEquals(0, call("realstop"));
        pass(300);
        assertNull(frameIn(500));
        // realplay answers a Long while most commands answer an Integer; assertEquals compares the
        // boxed values, so 0L matches only a Long.
        assertEquals(0L, call("realplay"));
        statuses(2, 4);
        assertEquals("320x180", frameIn(300));
        // a realstop before the switch reconnects: the camera stays closed
        assertEquals(0, call("switchstream", "ismain", true));
        assertEquals(0, call("realstop"));
        assertNull(frameIn(800));
    }

    @Test
    public void snapshotAndYuntaimovestepReachTheCamera() {
        open("");
        statuses(1, 2, 4);
        // Deleted first, so a length above zero shows that this snapshot wrote the file.
        File png = new File("/data/data/com.caltalia.monitor/files/media/1223.png");
        png.delete();
        assertEquals(0L, call("snapshot"));
        assertTrue(png.length() > 0);
        // Each entry is a direction digit followed by the pan/tilt position the log must then
        // show. The positions add up across the sequence: direction 1 reaches pan -30, then 3 adds
        // tilt 30, 2 brings pan back to 0, and 4 brings tilt back to 0.
        for (String move : new String[] {"1 pan:-30 tilt:0", "3 pan:-30 tilt:30", "2 pan:0 tilt:30", "4 pan:0 tilt:0"}) {
            assertEquals(0, call("yuntaimovestep", "direction", move.charAt(0) - '0'));
            awaitLog("HiCamera ptz " + move.substring(2));
        }
    }

    @Test
    public void listenAndSpeekReachTheCamera() throws Exception {
        open("");
        statuses(1, 2, 4);
        // Reads the HiXinSdkImpl held in NativeMan's m_hixin field by reflection, then takes its
        // camera.
        Object camera = ((HiXinSdkImpl) field(Task.getInstance().m_native_man, "m_hixin")).m_camera;
        String[] calls = {"listenstart", "speekstart", "speekstop", "listenstop"};
        String[] flags = {"m_listening", "m_talking", "m_talking", "m_listening"};
        for (int i = 0; i < 4; i++) {
            assertEquals(0, call(calls[i]));
            // The two starts must set their flag to true and the two stops must clear it, e.g. i =
            // 2, speekstop, expects m_talking false.
            assertEquals(calls[i], i < 2, field(camera, flags[i]));
        }
    }

    @Test
    public void getrecorddaysBeforeLoginFlagsDaysWithRecordings() throws Exception {
        open("");
        Calendar from = Calendar.getInstance();
        String now = at(from.getTimeInMillis());
        from.add(Calendar.MONTH, -1);
        from.set(Calendar.DAY_OF_MONTH, 1);
        assertEquals(0L, call("getrecorddays", "timestart", at(from.getTimeInMillis()), "timeend", now));
        // The first getRecordDays message is skipped; the day flags are read from the second.
        await("searchfile getRecordDays ");
        String reply = await("searchfile getRecordDays ");
        String days = new JSONObject(reply.substring(reply.indexOf('{')))
                .getJSONObject("data").getString("recorddays");
        // One character per day, with index 79 - back for the day back days ago (index 78 is
        // yesterday). Days 1..28 back must be '1' and days 31..79 back '0'; days 29 and 30 back
        // and today are not checked.
        assertEquals(80, days.length());
        for (int back = 1; back < 80; back++)
            if (back <= 28 || back > 30)
                assertEquals("day " + back, back <= 28 ? '1' : '0', days.charAt(79 - back));
    }

    @Test
    public void searchfileBeforeLoginListsTheLastDayInsteadOfLive() throws Exception {
        long now = System.currentTimeMillis();
        List<Long> files = search();
        // Hourly files inside a 24 h window give 23 or 24 starts, depending on where now falls
        // within the hour.
        assertTrue(files.toString(), files.size() >= 23 && files.size() <= 24);
        // The 20 s slack allows a file that began just before the window start.
        assertTrue(files.get(0) > now - 86400000L - 20000);
        pass(500);
        // No status 2 or 4 and no other message follows, so the search did not start the live
        // view.
        assertTrue(messages.toString(), messages.isEmpty());
    }

    @Test
    public void backplayPlaysPausesGoesOnToTheNextFileAndStops() throws Exception {
        List<Long> files = search();
        // The second-to-last file, so there is a next file for playback to move on to.
        long start = files.get(files.size() - 2);
        long next = files.get(files.size() - 1);
        assertEquals(0L, call("backplay", "timefilestart", at(start), "timestart", at(start + 16000), "timeend", ""));
        statuses(2, 3);
        String time = await("searchfile playTime "); // 16..19 s in: the seek was made
        // The start is on the hour, so start / 1000 ends in "00". start / 100000 is those seconds
        // without the last two digits, and the pattern accepts 16..19 s in: for start
        // 1700002800000 it accepts 1700002816..1700002819.
        assertTrue(time, time.matches("searchfile playTime " + start / 100000 + "1[6-9]"));
        assertEquals(0, call("playorpause", "ispause", true));
        pass(200);
        messages.clear();
        // While paused, 1.2 s must pass with no playTime or other message.
        pass(1200);
        assertTrue(messages.toString(), messages.isEmpty());
        assertEquals(0, call("playorpause", "ispause", false));
        await("searchfile playTime ");
        // Once resumed, the 20 s file ends and playback must start the next listed file.
        awaitLog("HiCamera startPlayback " + next);
        assertEquals("320x180", frameIn(500));
        assertEquals(0, call("backstop"));
        pass(200);
        messages.clear();
        assertNull(frameIn(600));
        assertTrue(messages.toString(), messages.isEmpty());
    }

    @Test
    public void downloadrecordingWritesTheFileAndStopdownloadStopsIt() throws Exception {
        long start = search().get(0);
        String state = "downloadrecording downloadstate {\"state\":";
        String path = ", \"path\":\"" + tmp.getRoot() + "/rec.yuv\"}";
        assertEquals(0, download("rec", start));
        // Ten progress messages, at 10, 20 … 100 percent, are followed by state 2 with percent 0.
        for (int percent = 10; percent <= 100; percent += 10)
            assertEquals(state + "1, \"percent\":" + percent + path, await(state));
        assertEquals(state + "2, \"percent\":0" + path, await(state));
        // Ten 160x90 frames of 4:2:0 data at w*h*3/2 bytes each: 10 * 21600 = 216000 bytes.
        assertEquals(10 * 160 * 90 * 3 / 2, new File(tmp.getRoot(), "rec.yuv").length());
        assertEquals(0, download("stopped", start));
        await(state + "1");
        assertEquals(0, call("stopdownload"));
        pass(800);
        // After stopdownload, no completion state may arrive within 800 ms.
        assertFalse(messages.toString(), messages.toString().contains("\"state\":2"));
    }

    @Test
    public void backplayAndDownloadOfAnUnlistedFileAnswerMinusOne() throws Exception {
        // A time 1 s after a listed start matches no file.
        String unlisted = at(search().get(0) + 1000);
        assertEquals(-1L, call("backplay", "timefilestart", unlisted, "timestart", unlisted, "timeend", unlisted));
        // Called on NativeMan directly, so the -1 is the download's own result.
        assertEquals(-1, Task.getInstance().m_native_man.DownloadRecording(unlisted, unlisted,
                tmp.getRoot().getPath(), "x"));
    }
}
