/*
 * Drives one camera through the HiChip SDK behind the app's NativePlayerInterface. SetPlayerListen
 * must be called before InitCamera, because the listener is used without a null check. Session and
 * command callbacks from the SDK are posted to a Handler, so login, time-zone, file-list and
 * record-day replies are handled on the thread that built this object. On login the code resumes a
 * pending playback, runs a search requested before login, or starts live view, then sends any
 * deferred record-day request. File-list replies fill the maps that BackPlay, DownloadRecording
 * and FileEnd look up, and m_status gates most calls.
 */
package com.caltalia.monitor.nativesdk.hixinsdk;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.hichip.callback.ICameraDownloadCallback;
import com.hichip.callback.ICameraIOSessionCallback;
import com.hichip.content.HiChipDefines;
import com.hichip.control.HiCamera;
import com.hichip.control.HiGLMonitor;
import com.hichip.sdk.HiChipSDK;
import com.hichip.sdk.HiManageLib;
import com.hichip.system.HiSystemValue;
import com.caltalia.monitor.Task;
import com.caltalia.monitor.nativesdk.common.CNVideoFile;
import com.caltalia.monitor.nativesdk.common.NativePlayerInterface;
import com.caltalia.monitor.nativesdk.common.NativePlayerListen;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * One instance serves one camera at a time. InitCamera replaces m_camera and resets the per-camera
 * flags, while DeinitCamera stops playback and clears the file caches.
 */
public class HiXinSdkImpl implements NativePlayerInterface, ICameraIOSessionCallback, ICameraDownloadCallback, HiXinSDKListen, HiXinSDKPlayBackListen {
    public HiCamera m_camera = null;
    boolean m_is_initsdk = false;
    String m_uuid;
    String m_username;
    String m_password;
    /**
     * Stream choice passed to HiXinRealPlay: 1 for the main stream, 0 for the other. InitCamera
     * resets it to 1.
     */
    int m_quality;
    /**
     * Status last reported through ConnectCameraStatus. It is 0 when disconnected, 1 after login,
     * 2 while a play is starting, 3 once playback frames arrive, 4 once live frames arrive, -2 on
     * a wrong password and -3 on an empty uuid. Any value of 0 or below makes the play, search and
     * download calls return early.
     */
    int m_status;
    boolean m_is_auto_play=false;
    /**
     * Set once a time-zone reply arrives. handleLogin uses it to decide whether to ask for the
     * time zone again.
     */
    boolean m_is_get_timezone = false;
    /**
     * Set from the daylight-saving mode in the time-zone reply. BackPlay reads it to shift a
     * file's start time.
     */
    boolean m_is_summertimer = false; //夏令时
    NativePlayerListen m_callback_player  = null;
    HiGLMonitor m_monitor = null;
    HiXinRealPlay m_realplay = null;
    HiXinBackPlay m_backplay = null;
    boolean m_is_speaking = false;
    boolean m_is_listening = false;

    /**
     * Search range saved by SearchFile while not logged in. The login branch of the handler
     * replays it, and RealPlay and SearchFile clear it.
     */
    String reqStartTime = null;
    String reqEndTime = null;
    /**
     * Record-day range saved by GetRecordDays while not logged in. It is sent after login and
     * cleared only if both strings parse.
     */
    String recordStartTime = null;
    String recordEndTime = null;

    /**
     * Playback action codes for the playback request; only the pause code is sent here.
     */
    public static final short HI_P2P_PB_PLAY = 1;
    public static final short HI_P2P_PB_STOP = 2;
    public static final short HI_P2P_PB_PAUSE = 3;

    /**
     * File currently played back. FileEnd advances it to the next file by start time.
     */
    HiChipDefines.HI_P2P_FILE_INFO m_file_info;
    /**
     * First 8 bytes of the current file's start-time encoding, possibly shifted for daylight
     * saving. PlayOrPause reuses it when sending the pause request.
     */
    byte[] filestartTime;
    /**
     * False whenever a new file has been added to m_list_videos since the last sort, so FileEnd
     * knows to re-sort.
     */
    boolean m_is_listsort = false;
    /**
     * Recording files keyed by start time in whole seconds. The key stops the same file from being
     * added twice across reply packets, and lets BackPlay and DownloadRecording find a file from a
     * parsed time string.
     */
    Map<Long, HiChipDefines.HI_P2P_FILE_INFO> m_map_videos = new HashMap<>();
    /**
     * Holds the same files as m_map_videos, in arrival order until FileEnd sorts them by start
     * time.
     */
    List<HiChipDefines.HI_P2P_FILE_INFO> m_list_videos = new ArrayList<HiChipDefines.HI_P2P_FILE_INFO>();
    private List<HiChipDefines.HI_P2P_FILE_INFO> file_list = Collections.synchronizedList(new ArrayList<HiChipDefines.HI_P2P_FILE_INFO>());
    /**
     * One slot per day counting back from today. Index 0 is today and index 79 is 79 days ago; a
     * slot holds 1 when that day has recordings.
     */
    byte[] m_record_days = new byte[80];

    public HiXinSdkImpl(){
        m_uuid = null;
        m_username = null;
        m_password = null;
        m_quality = 1;
        m_status = 0;
    }

    /**
     * Builds a JSON array of start and end times in milliseconds, one entry per map value. The
     * order follows HashMap iteration, not start time.
     */
    String ConvertVideoFle(Map<Long, HiChipDefines.HI_P2P_FILE_INFO> map)
    {
        List <CNVideoFile> list = new ArrayList<CNVideoFile>();
        for (HiChipDefines.HI_P2P_FILE_INFO info : map.values()) {
            CNVideoFile v_file = new CNVideoFile();
            v_file.m_start_time = info.sStartTime.getTimeInMillis2();
            v_file.m_end_time = info.sEndTime.getTimeInMillis2();
            list.add(v_file);
        }
        return new Gson().toJson(list);
    }

    /**
     * The no-argument Handler binds to the Looper of the constructing thread. SDK callbacks, which
     * may come from other threads, reach the state below only through this handler.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2: // 连接状态
                    // The camera object is read but not used to pick an instance; every branch
                    // acts on m_camera and m_callback_player.
                    HiCamera hicamera = (HiCamera) msg.obj;
                    hicamera.getUid();
                    switch (msg.arg1) {
                        case 0: // 已断开
                            Log.i("java", "man handleMessage CAMERA_CONNECTION_STATE_DISCONNECTED");
                            m_status = 0;
                            m_callback_player.ConnectCameraStatus(0);
                            break;
                        case 4: // 已登录
                            m_status = 1;
                            m_callback_player.ConnectCameraStatus(m_status);
                            Log.i("java", "man handleMessage CAMERA_CONNECTION_STATE_LOGIN");
                            // The listener hears status 1 before the resolution and time-zone
                            // requests go out and before any play starts.
                            handleLogin();
                            //开始播放

                            if(m_backplay!=null)
                            {
                                // An existing playback object survives a reconnect and is
                                // restarted in place. This branch takes priority over a pending
                                // search and over live view.
                                m_backplay.StartPlayBack();
                            }else if(reqStartTime != null && reqEndTime!= null){
                                try {
                                    SearchFile(reqStartTime, reqEndTime);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }else
                            {
                                // Live view is the default after login. RealPlay also clears any
                                // stored search range.
                                RealPlay();
                            }


                            // This check is independent of the play branch above, so deferred
                            // record days are requested on every login path.
                            if(recordStartTime != null && recordEndTime!= null) {
                                try {
                                    GetRecordDays(recordStartTime, recordEndTime);
                                    recordStartTime = null;
                                    recordEndTime = null;
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case -8: // UID 错误
                            Log.i("java", "man handleMessage CAMERA_CONNECTION_STATE_UIDERROR");
                            break;
                        case 3: // 密码错误
                            Log.i("java", "man handleMessage CAMERA_CONNECTION_STATE_WRONG_PASSWORD");
                            m_status = -2;
                            m_callback_player.ConnectCameraStatus(m_status);
                            break;
                        default:
                            break;
                    }
                    break;
                case 3: // 指令返回数据
                    // A non-zero arg2 is the SDK's failure code for the command. A failed
                    // file-list query still reports back, with a null list, so the caller is not
                    // left waiting.
                    if (msg.arg2 == 0) {
                        byte[] data = msg.getData().getByteArray("data");
                        switch (msg.arg1) {
                            case 8193: // 录像文件列表
                                handleIOCTRLVideoFile(data);
                                break;
                            case 16777: // 有录像的日期
                                handleIOCTRLRecordDays(data);
                                break;
                            default:
                                handleIOCTRLSucce(msg.arg1, data);
                                break;
                        }
                    } else {
                        switch (msg.arg1) {
                            case 8193:
                                m_callback_player.FindFileCallBack(m_uuid, null);
                                break;
                            case 16777:
                                Log.i("java", "HI_P2P_GET_RECORD_ALLDAY failed");
                                break;
                            default:
                                break;
                        }
                    }
                    break;

                default:
                    break;
            }
        }

        // Sends the post-login queries. The early return skips all of them when the camera reports
        // an encryption flag above 0.
        private void handleLogin() {
            if (m_camera.getEncryptionFlag() > 0)
                return;
            // The resolution request goes out only when the camera lists command 16770 as
            // supported.
            if (m_camera.getCommandFunction(16770)){
                // 请求分辨率
                m_camera.sendIOCtrl(16668, HiChipDefines.HI_P2P_RESOLUTION
                        .parseContent(0, 1));
            }
            // 读取时区（含夏令时）
            if (!m_camera.getCommandFunction(16729) || !m_is_get_timezone) {
                // Asks with command 16740 when the camera supports it and otherwise with 28951.
                // The reply is parsed by the matching case in handleIOCTRLSucce.
                if (m_camera.getCommandFunction(16740))
                    m_camera.sendIOCtrl(16740, new byte[0]);
                else
                    m_camera.sendIOCtrl(28951, new byte[0]);
            }
        }

        // Handles successful command replies other than the file list and record days. Only the
        // time-zone replies change state, by setting m_is_summertimer and m_is_get_timezone.
        private void handleIOCTRLSucce(int cmd, byte[] data) {
            switch (cmd) {
                case 16740:

                    HiChipDefines.HI_P2P_S_TIME_ZONE_EXT time = new HiChipDefines.HI_P2P_S_TIME_ZONE_EXT(data);

                    if(time.u32DstMode == 1){
                        Log.i("java", "hixin HI_P2P_GET_TIME_ZONE sumertimer:true");
                        m_is_summertimer = true;
                    }
                    else {
                        Log.i("java", "hixin HI_P2P_GET_TIME_ZONE sumertimer:false");
                        m_is_summertimer = false;
                    }

                    if(!m_is_get_timezone)
                    {
                        m_is_get_timezone = true;

                    }
                    // 无 break，继续按分辨率解析
                case 16668:
                    // The parsed resolution is discarded, so this case changes no field.
                    new HiChipDefines.HI_P2P_RESOLUTION(data);
                    break;
                case 28951:

                    HiChipDefines.HI_P2P_S_TIME_ZONE time2 = new HiChipDefines.HI_P2P_S_TIME_ZONE(data);

                    if(time2.u32DstMode == 1){
                        Log.i("java", "hixin HI_P2P_GET_TIME_ZONE sumertimer:true");
                        m_is_summertimer = true;
                    }
                    else {
                        Log.i("java", "hixin HI_P2P_GET_TIME_ZONE sumertimer:false");
                        m_is_summertimer = false;
                    }

                    if(!m_is_get_timezone)
                    {
                        m_is_get_timezone = true;

                    }
                    break;

                default:
                    break;
            }
        }

        // Maps one month's per-day flags onto m_record_days, then reports all 80 slots as a string
        // of 0s and 1s with the oldest day first and today last. A reply arrives for each month
        // that GetRecordDays asks for, and each reply only overwrites its own slots, so earlier
        // months stay filled.
        private void handleIOCTRLRecordDays(byte[] data) {
            HiChipDefines.SD_FILEDAY day = new HiChipDefines.SD_FILEDAY(data);
            Date current_date = new Date(System.currentTimeMillis());
            // Local midnight on the first of the reply's month, built with the deprecated Date
            // constructor that takes a year offset from 1900 and a 0-based month.
            Date select_year = new Date(day.year-1900, day.month-1, 1);
            long cur_time = current_date.getTime();
            long resp = select_year.getTime();
            Log.i("java", "handleIOCTRLRecordDays year:" + day.year + " month:" +day.month);
            Log.i("java", "handleIOCTRLRecordDays cur_time:" + cur_time + " resp:" + resp);
            // 该月1日距今的天数
            int num = (int) ((cur_time-resp)/(1*24*60*60*1000));
            Log.i("java", "handleIOCTRLRecordDays month:" + day.month  +" begin day:" + num);
            int i = 0;
            String recv = "";
            for( ; i < day.day.length; i++)
            {
                // Days older than 79 days are skipped, but num still counts down, so later days of
                // the month land in the right slot.
                if(num < m_record_days.length) {
                    if(num < 0)
                        break;
                    m_record_days[num] = day.day[i];
                    recv = recv + String.valueOf(day.day[i]);
                }
                num--;

            }
            Log.i("java", "handleIOCTRLRecordDays num:" + day.num + "recv:" + recv);


            String recorddays_str = "";
            // Walks from the oldest slot down to today, so the last character of the string is
            // today.
            for (int j = m_record_days.length-1; j >= 0; j--)
            {

                if(m_record_days[j]==1)
                    recorddays_str += "1";
                else
                    recorddays_str += "0";
            }

            String json = "{\"errCode\":0, \"data\":{\"recorddays\":\"" + recorddays_str + "\"}}";
            Log.i("java", "handleIOCTRLRecordDays json:" + json);
            m_callback_player.GetRecordDaysCallBack(m_uuid, json);

        }

        // Parses one file-list reply packet into the two caches. Byte 8 is 1 on the final packet
        // and byte 9 is the number of records in this packet. Records start after a 12-byte
        // header, one every sizeof() bytes, and 24 bytes are copied for each.
        private void handleIOCTRLVideoFile(byte[] data) {
            if(data == null || data.length < 12)
                return;
            int listsize = data.length;

            int CurTotal = data[8];
            int CurNum = data[9];
            int readlen = 12;
            if(CurNum> 0){
                // 加入新的录像文件列表
                for(int i = 0; i < CurNum; i++) {
                    int CurReadLen;
                    CurReadLen = i * HiChipDefines.HI_P2P_FILE_INFO.sizeof();
                    byte[] info = new byte[24];
                    // A record that would run past the end of the packet is skipped rather than
                    // read partially. For example, a 60-byte packet holds exactly two records (12
                    // + 2 × 24).
                    if(listsize >= readlen + CurReadLen + 24) {
                        System.arraycopy(data, readlen + CurReadLen, info, 0, 24);
                        HiChipDefines.HI_P2P_FILE_INFO file_video = new HiChipDefines.HI_P2P_FILE_INFO(info);

                        if(file_video.sEndTime.getTimeInMillis2() - file_video.sStartTime.getTimeInMillis2() > 1500*1000)//时长大于25分钟
                            continue;

                        // Drops records whose end is not after their start.
                        if(file_video.sEndTime.getTimeInMillis2() - file_video.sStartTime.getTimeInMillis2() <= 0)
                            continue;

                        // Whole seconds are used so the key matches what BackPlay and
                        // DownloadRecording get from parsing a time string to the second.
                        Long startTimeLong = file_video.sStartTime.getTimeInMillis2()/1000;

                        Log.i("java", "haixin videofile startTimeLong:" + startTimeLong);

                        if(!m_map_videos.containsKey(startTimeLong)) {
                            m_map_videos.put(startTimeLong, file_video);
                            m_list_videos.add(file_video);
                            m_is_listsort = false;
                        }
                    }
                }
            }

            // Only the final packet sends the result, and it sends every file cached so far, not
            // just this packet's records.
            if(CurTotal == 1)
            {
                // 最后一次找到的录像
                if (file_list != null && file_list.size() <= 0)
                {
                    m_callback_player.FindFileCallBack(m_uuid, ConvertVideoFle(m_map_videos));
                }
            }
        }
    };


    @Override
    public void InitCamera(String uuid, String user, String password) {
        Log.i("java", "haixin InitCamera m_uuid:" + uuid + " username:" + user);
        if(!m_is_initsdk)
        {
            new HiManageLib();
            HiSystemValue.DEBUG_MODE = true;
            HiChipSDK.init(Task.getInstance().m_videoview.m_context, new HiChipSDK.HiChipInitCallback() {
                @Override
                public void onSuccess(int i, int i1) {
                }

                @Override
                public void onFali(int i, int i1) {
                    Log.i("java", "Init failed errcode:" + i + "  errCode2:       " + i1);
                }
            });
            m_is_initsdk = true;
        }

        // The GL monitor is created once and shared by every later live or playback object.
        if(m_monitor==null)
            m_monitor = new HiGLMonitor(Task.getInstance().m_videoview.m_context);

        if(uuid == null || uuid.isEmpty()){
            m_status = -3;
            m_callback_player.ConnectCameraStatus(-3);
            return;
        }
        m_uuid = uuid;
        // An empty or null user or password falls back to "admin".
        if(user == null || user.isEmpty())
            m_username = "admin";
        else
            m_username = user;
        if(password == null || password.isEmpty())
            m_password = "admin";
        else
            m_password = password;

        // Resets the per-camera state so flags from a previous camera do not carry over, including
        // the time-zone flag that handleLogin checks.
        m_quality = 1;
        m_status = 0;
        m_is_auto_play = true;
        m_is_get_timezone = false;
        m_is_summertimer = false;
        m_is_speaking = false;
        m_is_listening = false;
        recordStartTime = null;
        recordEndTime = null;

        for(int i=0; i<m_record_days.length; i++)
            m_record_days[i]=0;

        m_camera = new HiCamera(Task.getInstance().m_videoview.m_context, m_uuid, m_username, m_password);
        // Connecting starts before the listeners are registered.
        m_camera.connect();
        m_camera.registerIOSessionListener(this);
        m_camera.registerDownloadListener(this);

    }

    @Override
    public void DeinitCamera() {
        file_list.clear();
        m_map_videos.clear();
        m_list_videos.clear();
        if(m_camera == null)
            return;

        RealStop();
        BackStop();

        m_camera.unregisterIOSessionListener();
        m_camera.unregisterPlayStateListener();
        m_camera.unregisterYUVDataListener();

        // m_camera is cleared before the disconnect runs, so download callbacks that still arrive
        // for the old camera fail the identity check in callbackDownloadState. The blocking
        // disconnect runs on a new thread so the caller does not wait for it.
        HiCamera camera = m_camera;
        m_camera = null;

        // 在后台线程断开连接
        new Thread(){
            @Override
            public void run() {
                camera.disconnect(1);
            }
        }.start();
    }

    @Override
    public int SetPlayerListen(NativePlayerListen listen) {
        m_callback_player = listen;
        return 0;
    }



    @Override
    public int RealPlay() {
        reqStartTime = null;
        reqEndTime = null;
        if(m_status<=0)
            return 0;
        RealStop();
        BackStop();
        m_status = 2;
        m_callback_player.ConnectCameraStatus(m_status);
        m_realplay = new HiXinRealPlay(m_camera, m_monitor,this, m_quality);
        m_realplay.RealPlay();
        return 0;
    }

    @Override
    public int BackPlay(String starttimeStr, String endTimeStr, String filename) throws ParseException {
        if(m_status<=0)
            return 0;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        long starttime = simpleDateFormat.parse(starttimeStr).getTime() / 1000;

        if(!m_map_videos.containsKey(starttime)){
            Log.i("java", "haixin BackPlay failed not find file");
            return -1;
        }

        long endtime = simpleDateFormat.parse(endTimeStr).getTime();

        // When the requested file is already playing, the call only seeks inside it. The status is
        // not changed and no new playback object is made.
        if(m_backplay != null && m_backplay.m_filestart == starttime){
            m_backplay.BackSeek(endtime);
        }else{
            m_file_info = m_map_videos.get(starttime);
            byte[] start = m_file_info.sStartTime.parseContent();
            filestartTime = new byte[8];

            System.arraycopy(start, 0, filestartTime,0 , 8);
            // 夏令时下开始时间回拨一小时
            if (!m_camera.getCommandFunction(16729) && m_is_summertimer) {
                HiChipDefines.STimeDay tempTime = new HiChipDefines.STimeDay(filestartTime, 0);
                tempTime.resetData(-1);
                filestartTime = tempTime.parseContent();
            }

            RealStop();
            BackStop();
            m_status = 2;
            m_callback_player.ConnectCameraStatus(m_status);
            m_backplay = new HiXinBackPlay(m_camera, m_monitor, this, filestartTime, m_file_info,starttime, endtime);
        }
        return 0;
    }

    @Override
    public void RealStop() {
        if(m_realplay!=null)
        {
            m_camera.ResumeLiveShow();
            m_realplay.RealStop();
            m_realplay = null;
        }
    }

    @Override
    public void BackStop() {
        if(m_backplay!=null)
        {
            m_backplay.BackStop();
            m_backplay = null;
        }
    }

    @Override
    public void SwitchStream(boolean isMain) {
        if(m_realplay==null) {
            Log.w("java", "SwitchStream m_realplay is null");
            return;
        }
        if(isMain)
            m_quality = 1;
        else
            m_quality = 0;

        m_realplay.SwitchStream(m_quality);
    }

    @Override
    public void PlayOrPause(boolean pause) {
        if(m_camera.getConnectState()==4){
            if(m_realplay!=null)
            {
                if(pause)
                    m_camera.PauseLiveShow();
                else
                    m_camera.ResumeLiveShow();
                // The playback command below is not for a live view.
                return;
            }else if(m_backplay!=null) {
                Log.i("java", "PlayOrPause SetPauseOnLine isPause:" + pause);
                m_camera.SetPauseOnLine(pause);
            }else{
                Log.i("java", "PlayOrPause failed by not play");
                return;
            }
            if (m_camera.getCommandFunction(16768))
                m_camera.sendIOCtrl(16768, HiChipDefines.HI_P2P_S_PB_PLAY_REQ.parseContent(0, HI_P2P_PB_PAUSE, filestartTime));
            else if (m_camera.getCommandFunction(16733))
                m_camera.sendIOCtrl(16733, HiChipDefines.HI_P2P_S_PB_PLAY_REQ.parseContent(0, HI_P2P_PB_PAUSE, filestartTime));
            else
                m_camera.sendIOCtrl(8195, HiChipDefines.HI_P2P_S_PB_PLAY_REQ.parseContent(0, HI_P2P_PB_PAUSE, filestartTime));

        }else{
            Log.i("java", "PlayOrPause failed by not login");
        }
    }


    @Override
    public void YuntaiMoveStep(int direct) {
        if(m_realplay==null) {
            Log.w("java", "YuntaiMoveStep m_realplay is null");
            return;
        }
        m_realplay.YuntaiMoveStep(direct);
    }

    @Override
    public int GetRecordDays(String startTimeStr, String endTimeStr) throws ParseException {
        Log.i("java", "HI_P2P_GET_RECORD_ALLDAY call year " + startTimeStr  + " month " + endTimeStr);
        if(m_status<=0) {
            recordStartTime = startTimeStr;
            recordEndTime = endTimeStr;
            return 0;
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date startTime = simpleDateFormat.parse(startTimeStr);
        Date endTime = simpleDateFormat.parse(endTimeStr);

        int startYear = startTime.getYear() + 1900;
        int startMonth = startTime.getMonth() + 1;

        int endYear = endTime.getYear() + 1900;
        int endMonth = endTime.getMonth() + 1;
        Log.i("java", "HI_P2P_GET_RECORD_ALLDAY start year " + startYear  + " month " + startMonth);
        Log.i("java", "HI_P2P_GET_RECORD_ALLDAY end year " + endYear  + " month " + endMonth);
        // 逐月请求
        while(startYear < endYear || (startYear == endYear && startMonth <= endMonth))
        {
            Log.i("java", "HI_P2P_GET_RECORD_ALLDAY request year " + startYear  + " month " + startMonth);
            m_camera.sendIOCtrl(16777, HiChipDefines.SD_YEARMONTH.parseContent(startYear, startMonth));
            startMonth++;
            if(startMonth>12) {
                startMonth = 1;
                startYear++;
            }
        }
        return 0;
    }

    @Override
    public int SearchFile(String startTimeStr, String endTimeStr) throws ParseException {
        if(m_status<=0) {
            reqStartTime = startTimeStr;
            reqEndTime = endTimeStr;
            return 0;
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        long starttime = simpleDateFormat.parse(startTimeStr).getTime();
        long endtime = simpleDateFormat.parse(endTimeStr).getTime();

        Calendar calendarNow = Calendar.getInstance(TimeZone.getDefault());
        calendarNow.setTimeInMillis(System.currentTimeMillis() );
        calendarNow.add(Calendar.DATE, -7);

        Log.w("java", "SearchFile start:" + starttime + " end:" + endtime );
        m_camera.sendIOCtrl(8193, HiChipDefines.HI_P2P_S_PB_LIST_REQ.parseContent(0, starttime, endtime, (byte)0, 1));
        reqStartTime = null;
        reqEndTime = null;
        return 0;
    }

    @Override
    public int Snapshot() {
        Log.i("java", "Snapshot");

        Bitmap image = null;
        try{
            image = m_camera.getSnapshot_EXT(1, 640, 352);
        }catch (Exception e)
        {
            e.printStackTrace();
            return  -1;
        }



        if (image != null) {
            File packageFile = new File("/data/data/com.caltalia.monitor/files/media/");
            if (!packageFile.exists()) {
                Log.i("java", "Snapshot 0");
                packageFile.mkdirs();
            }
            Log.i("java", "Snapshot 1");
            String path = packageFile.getAbsolutePath() + "/1223.png";
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
            Log.i("java", "Snapshot 2");
            try (FileOutputStream fos = new FileOutputStream(file)) {
                if (image.compress(Bitmap.CompressFormat.PNG, 90, fos)) {
                    fos.flush();
                    Log.i("java", "Snapshot 3");
                    return 0;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.i("java", "Snapshot 4");
        }

        return -1;
    }

    @Override
    public int SpeakStart() {

        m_camera.PausePlayAudio();

        m_camera.startTalk();
        return 0;
    }


    @Override
    public void SpeakStop() {

        if(m_is_listening)
            m_camera.ResumePlayAudio();

        m_camera.stopTalk();
    }

    @Override
    public int ListenStart() {
        Log.i("java", "ListenStart ResumePlayAudio");
        if(m_backplay!=null)
        {
            m_camera.ResumePlayAudio();
        }else{
            if(!m_is_listening)
                m_camera.startListening();
            m_camera.ResumePlayAudio();
        }
        m_is_listening = true;
        return 0;
    }

    @Override
    public void ListenStop() {
        if(m_backplay!=null)
        {
            m_camera.PausePlayAudio();
        }else{
            if(m_is_listening)
                m_camera.stopListening();
            m_camera.PausePlayAudio();
        }
        m_is_listening = false;
        Log.i("java", "ListenStop PausePlayAudio");
    }

    @Override
    public int DownloadRecording(String starttimeStr, String endTimeStr, final String downloadPath, final String fileName) throws ParseException {
        if(m_status<=0)
            return 0;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        long starttime = simpleDateFormat.parse(starttimeStr).getTime() / 1000;

        if (!m_map_videos.containsKey(starttime)) {
            Log.i("java", "haixin DownloadRecording failed not find file");
            return -1;
        }

        final HiChipDefines.HI_P2P_FILE_INFO fileInfo = m_map_videos.get(starttime);
        Log.i("java", "DownloadRecording downloadPath:" + downloadPath + " fileName:" +fileName);
        new Thread() {
            @Override
            public void run() {
                m_camera.startDownloadRecording(fileInfo.sStartTime, downloadPath, fileName);
            }
        }.start();

        return 0; 
    }

    @Override
    public void StopDownload() {
        m_camera.stopDownloadRecording();
    }


    @Override
    public void receiveSessionState(HiCamera hiCamera, int resultCode) {
        Message msg = handler.obtainMessage();
        msg.what = 2;
        msg.obj = hiCamera; // 摄像头
        msg.arg1 = resultCode; // 摄像头状态
        handler.sendMessage(msg);
    }

    @Override
    public void receiveIOCtrlData(HiCamera hiCamera, int type, byte[] data, int resultCode) {
        Bundle bundle = new Bundle();
        bundle.putByteArray("data", data);
        Message msg = handler.obtainMessage();
        msg.what = 3;
        msg.obj = hiCamera; // 摄像头
        msg.arg1 = type; // 接收的指令
        msg.arg2 = resultCode; // 结果
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    @Override
    public void callbackYUVData(byte[] frameData, int width, int height) {
        if(width==0 || height==0)
            return;
        if(m_realplay!=null)
        {
            if(m_status!=4){
                m_callback_player.ConnectCameraStatus(4);
                m_status = 4;
                if(m_is_listening)
                    m_camera.startListening();
            }
        }else if(m_backplay!=null){
            if(m_status!=3) {
                m_callback_player.ConnectCameraStatus(3);
                m_status = 3;
                if(m_is_listening)
                    m_camera.ResumePlayAudio();
                else
                    m_camera.PausePlayAudio();
            }
        }

        //解析yuv数据，交换U、V两个平面
        int nFrameSize = width*height;
        byte[] yuvData=new byte[nFrameSize*3/2];
        System.arraycopy(frameData, 0, yuvData, 0, nFrameSize);
        int nPlaneSize = nFrameSize/4;
        int nSecondPlanePos = nPlaneSize*5;
        System.arraycopy(frameData, nFrameSize, yuvData, nSecondPlanePos, nPlaneSize);
        System.arraycopy(frameData, nSecondPlanePos, yuvData, nFrameSize, nPlaneSize);

        m_callback_player.RealDataCallBackYuv(m_uuid, yuvData, width, height);
    }

    @Override
    public void callbackPlayerStart() {

    }

    @Override
    public void FileEnd() {
        if(!m_is_listsort) {
            Collections.sort(m_list_videos, new Comparator<HiChipDefines.HI_P2P_FILE_INFO>() {
                @Override
                public int compare(HiChipDefines.HI_P2P_FILE_INFO fileInfo1, HiChipDefines.HI_P2P_FILE_INFO fileInfo2) {
                    return Long.compare(fileInfo1.sStartTime.getTimeInMillis2(), fileInfo2.sStartTime.getTimeInMillis2());
                }
            });
            m_is_listsort = true;
        }
        // 继续播放下一个录像文件
        int index = m_list_videos.indexOf(m_file_info);
        if(m_list_videos.size()>index+1){
            m_file_info = m_list_videos.get(index+1);
            new Thread() {
                @Override
                public void run() {
                    super.run();

                    Log.i("java", "hixin startPlayback continue starttime:" + m_file_info.sStartTime.getTimeInMillis2());
                    m_camera.startPlayback(new HiChipDefines.STimeDay(m_file_info.sStartTime.parseContent(), 0), m_monitor);
                }

            }.start();
        }
    }

    @Override
    public void NotifyPlayUnixTime(int currentTime) {
        m_callback_player.PlayUnixTimeCallBack(m_uuid, currentTime);
    }

    @Override
    public void callbackDownloadSnapData(HiCamera hiCamera, int type, byte[] data, int len, int status) {
        Log.i("java", "callbackDownloadSnapData call");
    }

    @Override
    public void callbackDownloadState(HiCamera hiCamera, int len, int allLen, int status, String path) {
        if (hiCamera != m_camera) {
            return;
        }
        int length = 0;
        if (status == 1) {
            length = (int) (allLen * 100l / len);
        }
        m_callback_player.DowdloadState(m_uuid, status, length, path);

    }

}
