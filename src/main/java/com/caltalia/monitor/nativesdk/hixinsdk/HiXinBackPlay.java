/*
 * Plays back one recorded file from a HiChip camera and reports its progress. The constructor
 * registers this object for the camera's session, play-state and YUV callbacks, works out where in
 * the file to start, and calls StartPlayBack, which starts playback on a background thread after
 * an 800 ms delay. Session, IO-control and play-state callbacks are forwarded as messages to the
 * handler, which tracks isPlaying, mIsEnd and the pending seek flag and runs a pending seek
 * through BackSeek once the device replies. Frame times and YUV frames go straight to the
 * listeners, and BackStop stops playback and unregisters everything.
 */
package com.caltalia.monitor.nativesdk.hixinsdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.hichip.callback.ICameraIOSessionCallback;
import com.hichip.callback.ICameraPlayStateCallback;
import com.hichip.callback.ICameraYUVCallback;
import com.hichip.content.HiChipDefines;
import com.hichip.control.HiCamera;
import com.hichip.control.HiGLMonitor;
import com.hichip.tools.Packet;

import java.util.Calendar;

//HiXin录像回放功能
public class HiXinBackPlay implements ICameraIOSessionCallback, ICameraYUVCallback, ICameraPlayStateCallback {

    /**
     * Eight-byte start time of the file, copied from the caller and sent with every position
     * request.
     */
    private byte[] m_filestartTime;

    public static final short HI_P2P_PB_PLAY = 1; // 开始播放文件
    public static final short HI_P2P_PB_STOP = 2; // 停止播放文件
    public static final short HI_P2P_PB_PAUSE = 3; // 暂停播放文件

    // handler 消息类型
    private static final int MSG_SESSION_STATE = 2;
    private static final int MSG_IOCTRL_DATA = 3;
    private static final int MSG_PLAY_STATE = 4;

    // 回放定位命令
    private static final int IOCTRL_PB_POS_SET = 16677;
    /**
     * Position commands; BackSeek picks the EXT one when the camera reports support for it.
     */
    private static final int IOCTRL_PB_POS_SET_EXT = 16769;

    // 会话状态
    private static final int CAMERA_CONNECTION_STATE_UIDERROR = -8;
    private static final int CAMERA_CONNECTION_STATE_DISCONNECTED = 0;
    private static final int CAMERA_CONNECTION_STATE_WRONG_PASSWORD = 3;
    private static final int CAMERA_CONNECTION_STATE_LOGIN = 4;
    private static final int CAMERA_CHANNEL_STREAM_ERROR = 5;

    // 播放状态
    private static final int PLAY_STATE_START = 0;
    private static final int PLAY_STATE_END = 1;
    private static final int PLAY_STATE_POS = 2;

    public HiCamera m_camera = null;
    HiXinSDKListen m_listen = null;
    HiXinSDKPlayBackListen m_listen_playback =null;
    /**
     * Set once playback has been stopped here, by an end, a disconnect or a stream error; cleared
     * only when a new run reports PLAY_STATE_START. While it is set, BackSeek restarts playback
     * instead of sending a position.
     */
    private boolean mIsEnd = false;
    private boolean isPlaying = false;
    HiGLMonitor m_monitor = null;
    long m_starttime;
    /**
     * Pending seek flag: raised before each start when m_lseektime is nonzero and consumed by the
     * next IO-control reply.
     */
    boolean m_is_seek = false;
    /**
     * Target seek time in the same unit as getTimeInMillis2; 0 means play from the start of the
     * file.
     */
    long m_lseektime;
    HiChipDefines.STimeDay st_filestart;
    HiChipDefines.HI_P2P_FILE_INFO m_fileinfo;
    /**
     * File start in seconds, the base to which elapsed playback seconds are added in
     * callbackPlayUTC.
     */
    long m_filestart;
    /**
     * Frame callbacks still to drop after a start. The UTC and YUV callbacks share and decrement
     * this one counter, so between them they drop 8.
     */
    int m_filter_frame = 0;
    int m_video_width;
    int m_video_height;
    /**
     * Created with the no-argument constructor, so it handles messages on the looper of the thread
     * that builds this object; the SDK callbacks, whatever thread they arrive on, change the state
     * below through it.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SESSION_STATE:
                    HiCamera camera = (HiCamera) msg.obj;
                    String did = camera.getUid();
                    switch (msg.arg1) {
                        case CAMERA_CONNECTION_STATE_DISCONNECTED:
                            Log.i("java","[backplay] handleMessage CAMERA_CONNECTION_STATE_DISCONNECTED");
                            // Playback is stopped and mIsEnd marks the run as ended, so the next
                            // BackSeek restarts it. The seek flag is re-raised only when a target
                            // exists.
                            if (m_camera != null) {
                                m_camera.stopPlayback();
                                if(m_lseektime > 0) {
                                    m_is_seek = true;
                                }
                                mIsEnd = true;
                            }
                            break;
                        case CAMERA_CONNECTION_STATE_LOGIN:
                            Log.i("java", "[backplay] handleMessage CAMERA_CONNECTION_STATE_LOGIN");
                            break;
                        case CAMERA_CONNECTION_STATE_WRONG_PASSWORD:
                            Log.i("java", "[backplay] handleMessage CAMERA_CONNECTION_STATE_WRONG_PASSWORD");
                            break;
                        case CAMERA_CONNECTION_STATE_UIDERROR:
                            Log.i("java","[backplay] handleMessage CAMERA_CONNECTION_STATE_UIDERROR");
                            break;
                        case CAMERA_CHANNEL_STREAM_ERROR:
                            // 码流错误时停止回放，重新开始后再定位
                            Log.i("java","[backplay] handleMessage CAMERA_CHANNEL_STREAM_ERROR");
                            if (m_camera != null) {
                                m_camera.stopPlayback();
                                if(m_lseektime > 0) {
                                    m_is_seek = true;
                                }
                                mIsEnd = true;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case MSG_PLAY_STATE:
                    Bundle bundle = msg.getData();
                    int state = bundle.getInt("arg0");
                    switch (state) {
                        case PLAY_STATE_START:
                            Log.i("java", "backplay haixin PLAY_STATE_START:");
                            isPlaying = true;
                            m_listen.callbackPlayerStart();
                            // Clearing mIsEnd here lets later BackSeek calls send positions
                            // instead of restarting.
                            mIsEnd = false;
                            break;
                        case PLAY_STATE_POS:
                            Log.i("java", "backplay haixin PLAY_STATE_POS:");
                            break;
                        case PLAY_STATE_END:
                            isPlaying = false;
                            Log.i("java", "backplay haixin PLAY_STATE_EDN:");
                            // An end that was already handled by a stop here is ignored, so
                            // FileEnd is reported at most once between two starts.
                            if (mIsEnd) return;
                            if(m_camera != null) {
                                m_camera.stopPlayback();
                                mIsEnd = true;
                            }
                            // FileEnd is still reported when BackStop has already cleared
                            // m_camera.
                            m_listen_playback.FileEnd();
                            break;
                    }
                    break;

                // receiveIOCtrlData always posts MSG_IOCTRL_DATA. So any reply, whatever its type
                // in arg1, fires a pending seek once, while playback runs and BackStop has not
                // been called: after an end or a stop the next BackSeek restarts playback first.
                case MSG_IOCTRL_DATA:
                case IOCTRL_PB_POS_SET:
                case IOCTRL_PB_POS_SET_EXT:
                    // 收到设备数据后，如有待定位的时间则执行定位
                    Log.i("java","recv HiChipDefines.HI_P2P_PB_POS_SET");
                    if (!isPlaying&&!mIsEnd){
                        Log.i("java","·recv HiChipDefines.HI_P2P_PB_POS_SET send");
                        isPlaying = true;
                    }
                    if (m_is_seek && !mIsEnd && m_camera != null){
                        m_is_seek = false;
                        mIsEnd = false;
                        BackSeek(m_lseektime);
                    }
                    break;
                case 8195:
                case 16733:
                case 16768:
                    if (msg.arg2 == 0) {
                        Log.i("java", "HI_P2P_PB_PLAY_CONTROL seek");
                        if (m_is_seek){
                            m_is_seek = false;
                            mIsEnd = false;
                            BackSeek(m_lseektime);
                        }
                    }
                    break;
            }
        }
    };
    int m_oldtime = 0;
    int m_unixtime = 0;

    boolean m_is_ready = false;

    /**
     * The listener must also implement HiXinSDKPlayBackListen, or the cast below throws
     * ClassCastException, and sStartTime needs at least 8 bytes. Listeners are registered before
     * StartPlayBack so that no callback of the new run is missed.
     */
    HiXinBackPlay(HiCamera camera,HiGLMonitor monitor, HiXinSDKListen listen,byte[] sStartTime,HiChipDefines.HI_P2P_FILE_INFO fileinfo,long filestart,long starttime){
        this.m_camera = camera;
        this.m_monitor = monitor;
        m_listen = listen;
        m_listen_playback = (HiXinSDKPlayBackListen)m_listen;

        m_filestartTime = new byte[8];
        System.arraycopy(sStartTime,0,m_filestartTime,0,8);
        m_fileinfo = fileinfo;
        m_filestart = filestart;
        m_starttime = starttime;
        st_filestart = new HiChipDefines.STimeDay(m_filestartTime, 0);
        m_camera.registerIOSessionListener(this);
        m_camera.registerPlayStateListener(this);
        m_camera.registerYUVDataListener(this);
        long start = m_fileinfo.sStartTime.getTimeInMillis2();
        long end = m_fileinfo.sEndTime.getTimeInMillis2();
        // Start position as a whole percent of the file, truncated. For a file from 0 to 600000, a
        // start time of 180000 gives 30 and 5999 gives 0. A start time before the file start gives
        // a negative value.
        int percent = (int) (100 * (m_starttime - start) / (end - start));
        m_is_seek = false;
        // Only positions from 1% on are sought. Earlier positions simply play from the start of the
        // file.
        if(percent >= 1) {
            m_lseektime = m_starttime;
        } else {
            m_lseektime = 0;
        }
        StartPlayBack();
    }
    public void BackSeek(long lseektime){
        long start = m_fileinfo.sStartTime.getTimeInMillis2();
        long end = m_fileinfo.sEndTime.getTimeInMillis2();
        // Same percent rule as the constructor: 450000 in a file from 0 to 600000 gives 75.
        int percent = (int) (100 * (lseektime - start) / (end - start));
        Log.i("java", "hixin BackSeek pre:" + percent);
        // After an end or a stop, seeking means restarting. lseektime is kept as in the
        // constructor and sought once the device replies.
        if(mIsEnd){
            // StartPlayBack raises the seek flag again when this target is nonzero.
            m_lseektime = percent >= 1 ? lseektime : 0;
            StartPlayBack();
        } else {
            if(percent < 1) {
                return;
            }
            // The extended position command is used when the camera reports that it supports it,
            // and the plain one otherwise; both carry the percent and the file start time.
            if(m_camera.getCommandFunction(IOCTRL_PB_POS_SET_EXT)) {
                m_camera.sendIOCtrl(IOCTRL_PB_POS_SET_EXT, HiChipDefines.HI_P2P_PB_SETPOS_REQ.parseContent(0, percent, m_filestartTime));
            }else{
                m_camera.sendIOCtrl(IOCTRL_PB_POS_SET, HiChipDefines.HI_P2P_PB_SETPOS_REQ.parseContent(0,percent, m_filestartTime));
            }
        }
    }
    /**
     * Synchronized with the start step in StartPlayBack. Afterwards m_camera is null, so
     * callbackPlayUTC, the handler's stop paths and later starts leave the camera alone.
     */
    public synchronized void BackStop(){
        if (m_camera != null) {
            Log.i("java", "hixin stopPlayback");
            m_camera.stopPlayback();
            m_camera.unregisterIOSessionListener(this);
            m_camera.unregisterPlayStateListener(this);
            m_camera.unregisterYUVDataListener(this);
            m_camera = null;
        }
    }
    public void StartPlayBack(){
        // Runs on a new thread so the 800 ms wait does not block the caller.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Thread.sleep(800);
                    // m_is_ready is set only when the sleep finishes uninterrupted, but playback
                    // starts either way. Until it is set, callbackPlayUTC reports nothing.
                    m_is_ready = true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.i("java", "hixin startPlayback starttime:" + st_filestart.getTimeInMillis2());
                // Raising the seek flag before starting lets the first device reply after the
                // start fire the seek.
                if(m_lseektime > 0) {
                    m_is_seek = true;
                }
                // Under BackStop's lock, so a stop never falls between the check and the start.
                synchronized (HiXinBackPlay.this) {
                    if (m_camera != null) {
                        // The frame filter is reset on every start, so the first frames of each
                        // run are dropped.
                        m_filter_frame = 8;
                        m_camera.startPlayback(st_filestart, m_monitor);
                    }
                }
            }
        }.start();
    }
    /**
     * Builds an 8-byte STimeDay from a time in milliseconds in the default time zone. The year
     * goes in two little-endian bytes, followed by month, day, hour, minute, second and day of
     * week.
     */
    public HiChipDefines.STimeDay UnixTimeToByte(long unixTime) {
        // 转换
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(unixTime);
        short year = (short) cal.get(Calendar.YEAR);
        // Calendar months start at 0, so January is stored as 1. The day of week keeps Calendar's
        // numbering, in which Sunday is 1.
        byte month = (byte) (cal.get(Calendar.MONTH) + 1);
        byte day = (byte) cal.get(Calendar.DAY_OF_MONTH);
        byte hour = (byte) cal.get(Calendar.HOUR_OF_DAY);
        byte minute = (byte) cal.get(Calendar.MINUTE);
        byte second = (byte) cal.get(Calendar.SECOND);
        byte wDay = (byte) cal.get(Calendar.DAY_OF_WEEK);
        Log.i("java", "UnixTimeToByte time:" + unixTime + " year:" + year + " month:" + month + " hour:" + hour + " minute:" + minute);
        byte[] stTime = new byte[8];
        byte[] yearBytes = Packet.shortToByteArray_Little(year);
        System.arraycopy(yearBytes, 0, stTime, 0, 2);
        stTime[2] = month;
        stTime[3] = day;
        stTime[4] = hour;
        stTime[5] = minute;
        stTime[6] = second;
        stTime[7] = wDay;
        HiChipDefines.STimeDay timeDay = new HiChipDefines.STimeDay(stTime, 0);
        Log.i("java", "UnixTimeToByte ttt:" + timeDay.getTimeInMillis2());
        return timeDay;
    }
    @Override
    public void receiveSessionState(HiCamera camera, int state) {
        Message msg = handler.obtainMessage();
        msg.what = MSG_SESSION_STATE;
        msg.obj = camera;
        msg.arg1 = state;
        handler.sendMessage(msg);
    }

    @Override
    public void receiveIOCtrlData(HiCamera camera, int type, byte[] data, int len) {
        Bundle bundle = new Bundle();
        bundle.putByteArray("data", data);
        Message msg = handler.obtainMessage();
        msg.what = MSG_IOCTRL_DATA;
        msg.obj = camera;
        msg.arg1 = type;
        msg.arg2 = len;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    @Override
    public void callbackState(HiCamera camera, int state, int width, int height) {
        // The size is recorded here on the callback thread because callbackYUVData reads it
        // directly, without going through the handler.
        if(state == PLAY_STATE_START){
            m_video_width = width;
            m_video_height = height;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("arg0", state);
        bundle.putInt("arg1", width);
        bundle.putInt("arg2", height);
        Message msg = handler.obtainMessage();
        msg.what = MSG_PLAY_STATE;
        msg.obj = camera;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    @Override
    public void callbackPlayUTC(HiCamera camera, int utc) {
        // Times are ignored until the delayed start is ready, and after BackStop.
        if(m_camera == null)return;
        if(!m_is_ready)return;
        // The first time seen becomes the base for all later ones. It is taken before the frame
        // filter and kept across restarts.
        if(m_oldtime == 0){
            m_oldtime = utc;
            Log.i("java", "[backplay] timeInteger:" + utc);

        }
        if(m_filter_frame-- > 0){
            return;
        }
        // Elapsed time becomes whole seconds added to the file start. With a base of 5000 and utc
        // 12500, 7500 / 1000 = 7, so m_filestart + 7 is reported.
        long seconds = (utc - m_oldtime);//utc录像时间，millisecond
        seconds = seconds/1000;
        int time = (int)(m_filestart + seconds);
        // Only a change of the whole second is reported, not every frame.
        if(time != m_unixtime) {
            m_unixtime = time;
            m_listen_playback.NotifyPlayUnixTime(time);
        }
    }

    @Override
    public void callbackYUVData(HiCamera camera, byte[] yuv, int type) {
        if(m_filter_frame-- > 0){
            return;
        }
        // Uses the size recorded at the last PLAY_STATE_START.
        m_listen.callbackYUVData(yuv,m_video_width,m_video_height);
    }
}
