// Stand-in for the HiXin SDK camera: one simulated P2P camera; callbacks come from its own
// (daemon) threads. Password "admin" logs in. Pictures are a plain grey level, YUV 4:2:0.
//
// Recording rule: one 20-second recording (320x180) starts at every whole hour (epoch time a
// multiple of 3600 s) over the last 30 days, among those that have ended by now. Listings,
// record days, playback (at real rate) and downloads all follow it.
package com.hichip.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.hichip.callback.ICameraDownloadCallback;
import com.hichip.callback.ICameraIOSessionCallback;
import com.hichip.callback.ICameraPlayStateCallback;
import com.hichip.callback.ICameraYUVCallback;
import com.hichip.content.HiChipDefines;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class HiCamera {
    static final long HOUR = 3600000L;
    static final long LEN = 20000L;
    static final long DAYS = 30;
    /** Commands answered; 16770 only tells that the resolution (16668) can be asked. */
    static final List<Integer> COMMANDS = Arrays.asList(8193, 16777, 16740, 28951, 16668, 16770,
            16768, 16733, 8195, 16769, 16677, 33025, 0x1002B);

    private final String m_uid;
    private final String m_password;
    private volatile int m_state = 0;
    private volatile int m_grey = 16;
    private volatile Stream m_live = null;
    private volatile Stream m_play = null;
    private volatile boolean m_live_paused = false;
    private volatile boolean m_play_paused = false;
    private volatile Thread m_download = null;
    private int m_pan = 0;
    private int m_tilt = 0;
    private boolean m_talking = false;
    private boolean m_listening = false;
    private boolean m_audio_paused = false;

    private final CopyOnWriteArrayList<ICameraIOSessionCallback> m_io = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<ICameraPlayStateCallback> m_states = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<ICameraYUVCallback> m_yuv = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<ICameraDownloadCallback> m_downloads = new CopyOnWriteArrayList<>();

    public HiCamera(Context context, String uid, String user, String password) {
        m_uid = uid;
        m_password = password;
    }

    /** Start times (ms) of the recordings that overlap [from, to], oldest first. */
    static List<Long> recordings(long from, long to) {
        long now = System.currentTimeMillis();
        List<Long> list = new ArrayList<>();
        for (long s = (now - DAYS * 24 * HOUR) / HOUR * HOUR + HOUR; s + LEN <= now; s += HOUR) {
            if (s <= to && s + LEN >= from)
                list.add(s);
        }
        return list;
    }

    static int grey(long pos) {
        return 40 + (int) (pos * 180 / LEN);
    }

    static byte[] frame(int w, int h, int grey) {
        byte[] yuv = new byte[w * h * 3 / 2];
        Arrays.fill(yuv, 0, w * h, (byte) grey);
        Arrays.fill(yuv, w * h, yuv.length, (byte) 128);
        return yuv;
    }

    static ByteBuffer le(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    static boolean pause(long ms) {
        try {
            Thread.sleep(ms);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    static void later(final long ms, final Runnable r) {
        Thread t = new Thread(() -> {
            if (pause(ms))
                r.run();
        });
        t.setDaemon(true);
        t.start();
    }

    public void connect() {
        Log.i("java", "HiCamera connect " + m_uid);
        later(300, () -> session("admin".equals(m_password) ? 4 : 3));
    }

    public void disconnect(int mode) {
        Log.i("java", "HiCamera disconnect " + m_uid);
        m_live = null;
        m_play = null;
        m_download = null;
        session(0);
    }

    private void session(int state) {
        m_state = state;
        for (ICameraIOSessionCallback l : m_io)
            l.receiveSessionState(this, state);
    }

    public int getConnectState() {
        return m_state;
    }

    public String getUid() {
        return m_uid;
    }

    public int getEncryptionFlag() {
        return 0;
    }

    public boolean getCommandFunction(int cmd) {
        return COMMANDS.contains(cmd);
    }

    public void registerIOSessionListener(ICameraIOSessionCallback l) {
        m_io.addIfAbsent(l);
    }

    public void unregisterIOSessionListener(ICameraIOSessionCallback l) {
        m_io.remove(l);
    }

    public void unregisterIOSessionListener() {
        m_io.clear();
    }

    public void registerPlayStateListener(ICameraPlayStateCallback l) {
        m_states.addIfAbsent(l);
    }

    public void unregisterPlayStateListener(ICameraPlayStateCallback l) {
        m_states.remove(l);
    }

    public void unregisterPlayStateListener() {
        m_states.clear();
    }

    public void registerYUVDataListener(ICameraYUVCallback l) {
        m_yuv.addIfAbsent(l);
    }

    public void unregisterYUVDataListener(ICameraYUVCallback l) {
        m_yuv.remove(l);
    }

    public void unregisterYUVDataListener() {
        m_yuv.clear();
    }

    public void registerDownloadListener(ICameraDownloadCallback l) {
        m_downloads.addIfAbsent(l);
    }

    /** Answered from a camera thread while logged in; other commands get no reply. */
    public void sendIOCtrl(final int cmd, final byte[] data) {
        Log.i("java", "HiCamera sendIOCtrl " + cmd);
        if (m_state == 4)
            later(50, () -> answer(cmd, data));
    }

    private void reply(int cmd, byte[] data) {
        for (ICameraIOSessionCallback l : m_io)
            l.receiveIOCtrlData(this, cmd, data, 0);
    }

    private void answer(int cmd, byte[] data) {
        ByteBuffer req = le(data);
        Stream play = m_play;
        switch (cmd) {
            case 8193:
                // Packets: 12-byte header (byte 8 = 1 on the last, byte 9 = entries), then
                // at most 20 HI_P2P_FILE_INFO entries.
                List<Long> recs = recordings(req.getLong(4), req.getLong(12));
                int i = 0;
                do {
                    int n = Math.min(20, recs.size() - i);
                    ByteBuffer p = ByteBuffer.allocate(12 + 24 * n);
                    p.put(8, (byte) (i + n == recs.size() ? 1 : 0)).put(9, (byte) n);
                    for (int k = 0; k < n; k++) {
                        long s = recs.get(i + k);
                        p.position(12 + 24 * k);
                        p.put(new HiChipDefines.STimeDay(s).parseContent());
                        p.put(new HiChipDefines.STimeDay(s + LEN).parseContent());
                    }
                    reply(cmd, p.array());
                    i += n;
                } while (i < recs.size());
                return;
            case 16777:
                // SD_FILEDAY of the requested month.
                Calendar c = Calendar.getInstance();
                c.clear();
                c.set(req.getInt(0), req.getInt(4) - 1, 1);
                int num = c.getActualMaximum(Calendar.DAY_OF_MONTH);
                ByteBuffer days = ByteBuffer.allocate(12 + num).order(ByteOrder.LITTLE_ENDIAN);
                days.putInt(req.getInt(0)).putInt(req.getInt(4)).putInt(num);
                for (int d = 0; d < num; d++) {
                    long from = c.getTimeInMillis();
                    c.add(Calendar.DATE, 1);
                    days.put((byte) (recordings(from, c.getTimeInMillis() - 1).isEmpty() ? 0 : 1));
                }
                data = days.array();
                break;
            case 16740:
            case 28951:
                TimeZone zone = TimeZone.getDefault();
                Date now = new Date();
                data = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(zone.getOffset(now.getTime()) / 60000)
                        .putInt(zone.inDaylightTime(now) ? 1 : 0).array();
                break;
            case 16668:
                // The request names the stream; the reply is the same structure.
                break;
            case 16768:
            case 16733:
            case 8195:
                // Pause (3) toggles the device-side pause; frames flow only while neither it
                // nor SetPauseOnLine holds.
                if (play != null && req.getShort(4) == 3)
                    play.paused = !play.paused;
                break;
            case 16769:
            case 16677:
                if (play != null)
                    play.pos.set(LEN * req.getInt(4) / 100);
                break;
            case 33025:
            case 0x1002B:
                move(req.getInt(4), req.getShort(14));
                break;
            default:
                return;
        }
        reply(cmd, data);
    }

    private synchronized void move(int ctrl, int step) {
        if (ctrl == 1)
            m_tilt += step;
        else if (ctrl == 2)
            m_tilt -= step;
        else if (ctrl == 3)
            m_pan -= step;
        else if (ctrl == 4)
            m_pan += step;
        Log.i("java", "HiCamera ptz pan:" + m_pan + " tilt:" + m_tilt);
    }

    /** A live view (rec < 0) or the playback of the recording that starts at rec. */
    private class Stream extends Thread {
        final long rec;
        final int w;
        final int h;
        final AtomicLong pos = new AtomicLong();
        volatile boolean paused = false;

        Stream(long rec, int w, int h) {
            this.rec = rec;
            this.w = w;
            this.h = h;
            setDaemon(true);
        }

        boolean current() {
            return this == m_live || this == m_play;
        }

        @Override
        public void run() {
            for (ICameraPlayStateCallback l : m_states)
                l.callbackState(HiCamera.this, 0, w, h);
            int tick = 0;
            while (pause(100) && current()) {
                if (rec < 0) {
                    if (m_live_paused)
                        continue;
                    m_grey = 16 + tick++ * 4 % 220;
                } else {
                    if (paused || m_play_paused)
                        continue;
                    long p = pos.addAndGet(100);
                    if (p > LEN) {
                        Log.i("java", "HiCamera playback end " + rec);
                        for (ICameraPlayStateCallback l : m_states)
                            l.callbackState(HiCamera.this, 1, w, h);
                        if (m_play == this)
                            m_play = null;
                        return;
                    }
                    for (ICameraPlayStateCallback l : m_states)
                        l.callbackPlayUTC(HiCamera.this, (int) p);
                    m_grey = grey(p);
                }
                byte[] yuv = frame(w, h, m_grey);
                for (ICameraYUVCallback l : m_yuv)
                    l.callbackYUVData(HiCamera.this, yuv, 0);
                if (rec >= 0 && tick++ == 0) {
                    // After its first frame, a playback answers the play request (16768).
                    reply(16768, HiChipDefines.HI_P2P_S_PB_PLAY_REQ.parseContent(0, (short) 1,
                            new HiChipDefines.STimeDay(rec).parseContent()));
                }
            }
        }
    }

    /** Quality 1: main stream 640x360; 0: sub stream 320x180. */
    public void startLiveShow(int quality, HiGLMonitor monitor) {
        Log.i("java", "HiCamera startLiveShow quality:" + quality);
        Stream s = quality == 1 ? new Stream(-1, 640, 360) : new Stream(-1, 320, 180);
        m_live_paused = false;
        m_live = s;
        s.start();
    }

    public void stopLiveShow() {
        m_live = null;
    }

    public void PauseLiveShow() {
        m_live_paused = true;
    }

    public void ResumeLiveShow() {
        m_live_paused = false;
    }

    /** Plays the recording that starts at time; nothing plays when there is none. */
    public void startPlayback(HiChipDefines.STimeDay time, HiGLMonitor monitor) {
        long rec = time.getTimeInMillis2();
        Log.i("java", "HiCamera startPlayback " + rec);
        if (!recordings(rec, rec).contains(rec)) {
            Log.i("java", "HiCamera startPlayback no recording at " + rec);
            return;
        }
        Stream s = new Stream(rec, 320, 180);
        m_play_paused = false;
        m_play = s;
        s.start();
    }

    public void stopPlayback() {
        m_play = null;
    }

    public void SetPauseOnLine(boolean pause) {
        m_play_paused = pause;
    }

    /** A w x h picture of the current grey level. */
    public Bitmap getSnapshot_EXT(int type, int w, int h) {
        Bitmap image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xff000000 | m_grey * 0x010101);
        return image;
    }

    /**
     * Writes the recording that starts at time to dir/name.yuv in about 2 s: 10 YUV 4:2:0
     * frames of 160x90, one for every 2 s of the recording.
     */
    public void startDownloadRecording(HiChipDefines.STimeDay time, String dir, String name) {
        final long rec = time.getTimeInMillis2();
        final File file = new File(dir, name + ".yuv");
        Thread t = new Thread(() -> download(rec, file));
        t.setDaemon(true);
        m_download = t;
        t.start();
    }

    private void download(long rec, File file) {
        String path = file.getAbsolutePath();
        int size = 160 * 90 * 3 / 2;
        int status = 2;
        Log.i("java", "HiCamera download " + rec + " to " + path);
        file.getParentFile().mkdirs();
        if (!recordings(rec, rec).contains(rec)) {
            status = -1;
        } else {
            try (FileOutputStream out = new FileOutputStream(file)) {
                for (int k = 0; k < 10; k++) {
                    if (!pause(200) || m_download != Thread.currentThread())
                        return;
                    out.write(frame(160, 90, grey(k * 2000)));
                    for (ICameraDownloadCallback l : m_downloads)
                        l.callbackDownloadState(this, size * 10, size * (k + 1), 1, path);
                }
            } catch (IOException e) {
                status = -1;
            }
        }
        Log.i("java", "HiCamera download status:" + status);
        for (ICameraDownloadCallback l : m_downloads)
            l.callbackDownloadState(this, size * 10, 0, status, path);
    }

    public void stopDownloadRecording() {
        m_download = null;
    }

    public void startTalk() {
        m_talking = true;
    }

    public void stopTalk() {
        m_talking = false;
    }

    public void startListening() {
        m_listening = true;
    }

    public void stopListening() {
        m_listening = false;
    }

    public void PausePlayAudio() {
        m_audio_paused = true;
    }

    public void ResumePlayAudio() {
        m_audio_paused = false;
    }
}
