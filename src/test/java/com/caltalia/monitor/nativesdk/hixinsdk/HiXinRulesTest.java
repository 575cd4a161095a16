/*
 * Feeds hand-built HiXin ioctrl replies and callbacks into HiXinSdkImpl and HiXinBackPlay and
 * checks what reaches a PlayerCalls listener or a stubbed HiCamera. The cases are file-list
 * packets that are collected until the last one, monthly record-day packets merged into an 80-day
 * string, seek commands sent only past the first percent of a file, playback that restarts after a
 * stream error, and download percent reported only for the sdk's own camera. Replies are followed
 * by idling the main looper so that posted callbacks run before the asserts.
 */
package com.caltalia.monitor.nativesdk.hixinsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.caltalia.monitor.nativesdk.common.CNVideoFile;
import com.caltalia.monitor.nativesdk.PlayerCalls;
import com.google.gson.Gson;
import com.hichip.content.HiChipDefines;
import com.hichip.control.HiCamera;
import com.hichip.control.HiGLMonitor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class HiXinRulesTest {
    /**
     * Base time in epoch ms for every file built here.
     */
    static final long T = 1700000000000L;
    final PlayerCalls player = new PlayerCalls();
    final List<String> calls = player.calls;
    final HiXinSdkImpl sdk = new HiXinSdkImpl();

    {
        // Attached in the initializer, so every test's callbacks land in calls.
        sdk.SetPlayerListen(player);
    }

    void reply(int cmd, byte[] data) {
        // Idling the main looper runs the callbacks that the reply posted.
        sdk.receiveIOCtrlData(null, cmd, data, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static byte[] entry(long start, long end) {
        // A 24-byte file entry made of two 12-byte STimeDay encodings, start then end.
        return ByteBuffer.allocate(24).put(new HiChipDefines.STimeDay(start).parseContent())
                .put(new HiChipDefines.STimeDay(end).parseContent()).array();
    }

    /** A listing packet of start/end pairs (ms). */
    static byte[] packet(boolean last, long... times) {
        // A 12-byte header followed by one 24-byte entry per start/end pair; byte 8 is the last
        // flag and byte 9 the pair count.
        ByteBuffer p = ByteBuffer.allocate(12 + 12 * times.length);
        p.put(8, (byte) (last ? 1 : 0)).put(9, (byte) (times.length / 2)).position(12);
        for (int i = 0; i < times.length; i += 2)
            p.put(entry(times[i], times[i + 1]));
        return p.array();
    }

    @Test
    public void fileListFiltersAndReportsTheWholeListOnTheLastPacket() {
        reply(8193, packet(false, T, T + 1500000, T + 10000, T + 1511000, T + 20000, T + 20000));
        // A packet that is not the last reports nothing yet.
        assertTrue(calls.isEmpty());
        reply(8193, packet(true, T, T + 5000, T + 30000, T + 40000));
        assertEquals(1, calls.size());
        Map<Long, Long> files = new HashMap<>();
        for (CNVideoFile f : new Gson().fromJson(calls.get(0), CNVideoFile[].class))
            files.put(f.m_start_time, f.m_end_time);
        Map<Long, Long> want = new HashMap<>();
        want.put(T, T + 1500000);
        want.put(T + 30000, T + 40000);
        // Only two files come back: the start T with its 1500000 ms end, and T + 30000 to T +
        // 40000. The starts T + 10000 and T + 20000 do not appear.
        assertEquals(want, files);
    }

    static byte[] month(Calendar c, byte[] days) {
        // Little-endian year, 1-based month and day count, followed by one byte per day.
        return ByteBuffer.allocate(12 + days.length).order(ByteOrder.LITTLE_ENDIAN).putInt(c.get(Calendar.YEAR))
                .putInt(c.get(Calendar.MONTH) + 1).putInt(days.length).put(days).array();
    }

    String lastDays() throws Exception {
        return new JSONObject(calls.get(calls.size() - 1)).getJSONObject("data").getString("recorddays");
    }

    @Test
    public void recordDaysFillEightyDaysEndingToday() throws Exception {
        Calendar c = Calendar.getInstance();
        int today = c.get(Calendar.DAY_OF_MONTH);
        byte[] days = new byte[c.getActualMaximum(Calendar.DAY_OF_MONTH)];
        Arrays.fill(days, (byte) 1);
        days[today - 1] = 0; // every day but today
        reply(16777, month(c, days));
        char[] want = new char[80];
        Arrays.fill(want, '0');
        // Index 79 is today, so day d of this month sits at index 79 - today + d; with today = 15,
        // days 1..14 fill indices 65..78.
        Arrays.fill(want, 80 - today, 79, '1'); // the 1st .. yesterday; today and later stay 0
        assertEquals(new String(want), lastDays());

        c.add(Calendar.MONTH, -1);
        byte[] prev = new byte[c.getActualMaximum(Calendar.DAY_OF_MONTH)];
        Arrays.fill(prev, (byte) 1);
        reply(16777, month(c, prev));
        // The previous month's flags take the prev.length slots just before the current month's
        // (for 30 days, indices 35..64 when today = 15), and the current month's '1's stay set.
        Arrays.fill(want, 80 - today - prev.length, 80 - today, '1');
        assertEquals(new String(want), lastDays());
    }

    @Test
    public void backPlaySeeksOnlyPastTheFirstPercent() {
        final List<Integer> sent = new ArrayList<>();
        HiCamera camera = new HiCamera(null, "uid", "admin", "admin") {
            @Override
            public void sendIOCtrl(int cmd, byte[] data) {
                sent.add(cmd);
                // Records each command and the little-endian int at byte offset 4 of its data.
                sent.add(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(4));
            }
        };
        HiChipDefines.HI_P2P_FILE_INFO info = new HiChipDefines.HI_P2P_FILE_INFO(entry(T, T + 600000));
        byte[] start = info.sStartTime.parseContent();
        HiXinBackPlay play = new HiXinBackPlay(camera, null, sdk, start, info, T / 1000, T);
        // 3000 of 600000 ms is 0.5 %, so nothing is sent.
        play.BackSeek(T + 3000); // 0.5 %
        assertTrue(sent.isEmpty());
        play.BackSeek(T + 180000);
        // 180000 of 600000 ms is 30 %, sent as command 16769 with 30.
        assertEquals(Arrays.asList(16769, 30), sent);
        assertEquals(0, new HiXinBackPlay(camera, null, sdk, start, info, T / 1000, T + 3000).m_lseektime);
        // 1.5 % is past the first percent (BackSeek would send 1 for it)
        assertEquals(T + 9000, new HiXinBackPlay(camera, null, sdk, start, info, T / 1000, T + 9000).m_lseektime);
    }

    /** Waits up to 2 s for the n-th startPlayback, made 800 ms after each start. */
    static void plays(List<Object> sent, int n) throws InterruptedException {
        for (int i = 0; i < 100 && Collections.frequency(sent, "play") < n; i++)
            Thread.sleep(20);
    }

    @Test
    public void backPlayRestartsAtTheNewSeekAfterAStreamErrorAndSeeksNoMoreAfterStop() throws Exception {
        // A list that can be written from another thread, since the playback start is awaited by
        // sleeping on the test thread.
        final List<Object> sent = new CopyOnWriteArrayList<>();
        HiCamera camera = new HiCamera(null, "uid", "admin", "admin") {
            @Override
            public void sendIOCtrl(int cmd, byte[] data) {
                sent.add(cmd);
                sent.add(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(4));
            }

            @Override
            public void startPlayback(HiChipDefines.STimeDay time, HiGLMonitor monitor) {
                sent.add("play");
            }
        };
        HiChipDefines.HI_P2P_FILE_INFO info = new HiChipDefines.HI_P2P_FILE_INFO(entry(T, T + 600000));
        byte[] start = info.sStartTime.parseContent();
        HiXinBackPlay play = new HiXinBackPlay(camera, null, sdk, start, info, T / 1000, T + 180000);
        HiXinBackPlay stopped = new HiXinBackPlay(camera, null, sdk, start, info, T / 1000, T + 180000);
        // Both are created with a pending seek to 30 % and must have started before the replies
        // are sent.
        plays(sent, 2);
        // both started with a seek pending; a reply still queued at BackStop seeks nothing
        stopped.receiveIOCtrlData(camera, 16768, new byte[0], 0);
        stopped.BackStop();
        // a stream error ends the playback: a reply seeks nothing, the next seek restarts it there
        play.receiveSessionState(camera, 5);
        // After session state 5, a device reply sends no seek.
        deviceReply(play, camera);
        assertEquals(Arrays.asList("play", "play"), sent);
        play.BackSeek(T + 300000);
        plays(sent, 3);
        // State 0 with a 320x180 size marks the restarted stream as running, so the next reply
        // sends the pending seek at 50 % (300000 of 600000 ms).
        play.callbackState(camera, 0, 320, 180);
        deviceReply(play, camera);
        assertEquals(Arrays.asList("play", "play", "play", 16769, 50), sent);
    }

    static void deviceReply(HiXinBackPlay play, HiCamera camera) {
        // 16768 is the device reply that a pending seek waits for.
        play.receiveIOCtrlData(camera, 16768, new byte[0], 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadReportsPercentOfItsOwnCameraOnly() {
        HiCamera a = sdk.m_camera = new HiCamera(null, "a", "admin", "admin");
        // 30000000 of 40000000 is 75 %, reported with state 1.
        sdk.callbackDownloadState(a, 40000000, 30000000, 1, "p");
        sdk.callbackDownloadState(a, 40000000, 30000000, 2, "p");
        sdk.callbackDownloadState(new HiCamera(null, "b", "admin", "admin"), 40000000, 30000000, 1, "p");
        // State 2 reports percent 0, and the call for camera b is ignored because it is not
        // sdk.m_camera.
        assertEquals(Arrays.asList("1:75", "2:0"), calls);
    }
}
