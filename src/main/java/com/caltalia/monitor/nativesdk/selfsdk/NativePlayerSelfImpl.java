/*
 * Connects the app to the native NetDeviceSDK library. Java calls are forwarded to native methods
 * for login, shop and user queries, arming, live and recorded video, two-way audio and file
 * download, and the public callback methods pass results on to the NativeSDKListen or
 * NativePlayerListen set beforehand. The instance holds the current camera uuid, which stream is
 * playing, the last reported connection status, and the search range, vod session and earliest
 * file from the last file search. SetNativeCB must come before Login and SetPlayerListen before
 * InitCamera, and a SearchFile whose FindFileCallBack has arrived must come before BackPlay can
 * start playback.
 */
package com.caltalia.monitor.nativesdk.selfsdk;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caltalia.monitor.media.AudioCapture;
import com.caltalia.monitor.media.AudioCaptureInterface;
import com.caltalia.monitor.nativesdk.common.CNVideoFile;
import com.caltalia.monitor.nativesdk.common.NativePlayerInterface;
import com.caltalia.monitor.nativesdk.common.NativePlayerListen;
import com.caltalia.monitor.nativesdk.common.NativeSDKListen;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativePlayerSelfImpl implements Runnable, NativePlayerInterface, AudioCaptureInterface {
    static {
        // Runs once, when the class is initialized. Every native method below depends on this
        // library, and a missing library throws UnsatisfiedLinkError.
        System.loadLibrary("NetDeviceSDK");
    }
    /**
     * Passed to every native call that starts a stream or a talk session, so SetConfig must be
     * called before RealPlay, BackPlay or SpeakStart to take effect.
     */
    boolean   m_isp2p=false;
    /**
     * Ensures NativeInit runs only once per instance, on the first Login.
     */
    boolean   m_is_init=false;
    NativeSDKListen    m_callback=null;

    //回调保存
    NativePlayerListen    m_callback_player=null;
    String  m_uuid;
    boolean m_is_realplay=false;//原始流播放状态
    boolean m_is_backplay=false; //回放控制
    boolean m_is_mainstream=false; //主码流
    boolean m_is_speaking=false; //开启对讲
    boolean m_is_listening=false; //开启监听
    /**
     * Last value sent through ConnectCameraStatus: 2 after a start succeeds, -4 after it fails, 4
     * on the first live frame and 3 on the first playback frame. Frame callbacks compare against
     * it so that each change is reported only once.
     */
    int     m_status;
    /**
     * Earliest-starting file from the last search. Its file id is required to start playback.
     */
    SelfVideoFileInfo m_firstfile=null; //第一个视频
    String   m_time_search_start; //查找起始时间
    String   m_time_search_end; //查找结束时间
    List<SelfVideoFileInfo> m_list_files;
    /**
     * Session string from the last search response, passed to NativeStartBackPlay.
     */
    String     m_vodsession;
    //线程
    @Override
    public void run() {
        Log.i("java","login thread run");
        int timeout=0;
        // Polls up to 20 times, 300 ms apart, so about 6 s. The post-increment leaves timeout
        // between 1 and 20 on success and 21 after 20 failed checks. For example, success on the
        // third check leaves 3.
        while(timeout++<20){
            if (NativeCheckLogin()>=0) break;
            try{
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if(timeout<=20) {
            m_callback.LoginCallBack(0,"success");
        }else{
            int err;
            // Native error 3 maps to -3 and any other error to -1, the same mapping Login uses.
            if (NativeGetLastError()==3){
                err=-3;

            }else{
                err=-1;
            }
            Log.i("java","login thread timeout lasterr:"+NativeGetLoginMsg());
            m_callback.LoginCallBack(err,NativeGetLoginMsg());
        }
    }

    public void    SetNativeCB(NativeSDKListen callback){
        m_callback=callback;

    }
    public  void    SetConfig(boolean isp2p) {
        m_isp2p = isp2p;
    }

    /**
     * Runs NativeInit on first use, then logs in synchronously. A native result above 0 reports
     * success to m_callback and returns 0. Otherwise the error code is reported with the native
     * message and -1 is returned; a message containing "http perform error" is replaced by a hint
     * to check the network connection or the app's network permission.
     */
    public int Login(String account, String password, int type, String server, String token,boolean usetoken,String apptoken,int bind_uuid) {
        if(!m_is_init){
            m_is_init=true;
            NativeInit();
        }
        if(NativeLogin(account,password,type,  server,token,usetoken,apptoken,bind_uuid)>0) {
            Log.i("java","login ret");
            m_callback.LoginCallBack(0,"success");

            return  (0);
        }else {
            int err;
            if (NativeGetLastError()==3){
                err=-3;

            }else{
                err=-1;
            }

            Log.i("java","login thread timeout lasterr:"+NativeGetLoginMsg());
            if(NativeGetLoginMsg().contains("http perform error")){
                m_callback.LoginCallBack(err, "请检查网络连接或APP的网络权限");
            }else {
                m_callback.LoginCallBack(err, NativeGetLoginMsg());
            }

        }
        return -1;
    }
    public void Logout(){
        NativeLogout();
    }

    public int GetAffiliateTree(int affiliateid){
        Log.i("java","GetAffiliateTree");
        return  NativeGetAffiliateTree(affiliateid);
    }

    public int GetShopList(int affiliateid,int shopid){
        Log.i("java","GetShopList affiliateid："+affiliateid);
        return NativeGetShopList(affiliateid,shopid);
    }

    public int GetChannelList(int shopid,int cameraid){
        Log.i("java","GetChannelList");
        return NativeGetChannelList(shopid,cameraid);
    }

    public int GetShopsAlarmStatus(int shopid,int pageindex){
        return NativeGetShopsAlarmStatus(shopid,pageindex);
    }

    public int  ArmingDo(int shopid,boolean isArming,int userid){
        Log.i("java","ArmingDo:"+isArming);
        // The boolean is sent as 1 for arming and 0 for disarming.
        return NativeSetShopArming(shopid,isArming?1:0,userid) ;
    }
    public int GetShopArmingHistory(int shopid,int pagesize,int curpage,int timeperiod){
        return NativeGetShopArmingHistory(shopid,pagesize,curpage,timeperiod);
    }
    public int GetShopUserList(int shopid,int pageindex,int pagesize){
        return NativeGetShopUserList(shopid,pageindex,pagesize);
    }
    public int AddShopUser(int shopid,int role,boolean ismanager,String uname,String uphone,int parentid){
        return NativeAddShopUser(shopid,role,ismanager,uname,uphone, parentid);
    }
    public int DelShopUser(int shopid,int role,int uid){
        return NativeDelShopUser(shopid,role,uid);
    }

    /**
     * Builds a JSON reply by hand. JSONObject.quote escapes the native message so the result stays
     * valid JSON. For example, ret -2 with message bad gives {"ret":-2, "reason":"bad"}.
     */
    public String ModifyPassword(String oldpassword, String newpassword){
        int ret=NativeModifyPassword(oldpassword, newpassword);
        if (ret==0)return "{\"ret\":0}";
        else{
            return "{\"ret\":"+ret+", \"reason\":"+JSONObject.quote(NativeGetLastErrorMsg())+"}";
        }
    }
    public String WeixinSetUnbind(){
        return NativeWeixinSetUnbind();
    }

    @Override
    public int SetPlayerListen(  NativePlayerListen callback){
        m_callback_player=callback;
        return 0;

    }
    /**
     * Starts on the sub stream with listening off and begins live play at once.
     */
    @Override
    public void InitCamera(String uuid, String user, String password){
        Log.i("java","Self InitCamera m_uuid:"+uuid);
        this.m_uuid=uuid;
        m_is_mainstream=false;
        m_is_listening=false;
        RealPlay();

    }
    @Override
    public void DeinitCamera(){
        RealStop();
        BackStop();
        AudioCapture.GetInstance().Stop();
        // With the uuid cleared, later play, search and download calls return 0 without calling
        // native code.
        this.m_uuid=null;
    }
    @Override
    public int RealPlay(){
        BackStop();
        if(m_is_realplay||m_uuid==null) return 0;

        int ret=NativeStartRealPlay(m_uuid, m_is_mainstream,m_isp2p)  ;
        if(ret>0){
            m_is_realplay=true;
            m_status=2;
            m_callback_player.ConnectCameraStatus(2);
        }else{
            m_status=-4;
            m_callback_player.ConnectCameraStatus(-4);
        }
        Log.i("java","Self RealPlay m_uuid:"+m_uuid+" ret:"+ret);
        return ret;
    }
    @Override
    public  int BackPlay(String channelid,String time_start,String time_end){
        if(m_uuid==null)return 0;

        RealStop();
        int ret=0;
        // If playback is already running, the call only seeks to time_start and returns 0.
        if(m_is_backplay){
            NativeSeekBackPlay(time_start);
        }else{
            if(m_firstfile==null){
                Log.i("java","error back play m_firstfile is null");
                return -1;
            }
            // Uses the range stored by the last search, not the arguments, together with the
            // earliest file's id and the vod session.
            ret=NativeStartBackPlay(m_uuid, m_time_search_start,  m_time_search_end,  m_firstfile.getFileid(),
                    m_vodsession, m_isp2p,time_start);
            Log.i("java","Self BackPlay time_start:"+time_start+" ret:"+ret);
            if(ret>0){
                m_is_backplay=true;
                m_status=2;
                m_callback_player.ConnectCameraStatus(2);
            }else{
                m_status=-4;
                m_callback_player.ConnectCameraStatus(-4);
            }

        }
        return ret;
    }
    @Override
    public void RealStop(){
        // The flag makes repeated stops harmless, because the native stop runs only while live
        // play is active.
        if(m_is_realplay){
            Log.i("java","Self RealStop");
            NativeStopRealPlay();
            m_is_realplay=false;//原始流播放状态
        }
    }
    @Override
    public void  BackStop(){
        if(m_is_backplay){
            Log.i("java","Self BackStop");
            NativeStopBackPlay();
            m_is_backplay=false; //回放控制
        }
    }
    @Override
    public void PlayOrPause(boolean ispause){

    }
    @Override
    public void SwitchStream(boolean ismain ){
        // Returns early if the requested stream is already selected or no camera is set. Otherwise
        // it restarts as live play even if playback was running.
        if(m_is_mainstream==ismain || m_uuid==null) return ;
        m_is_mainstream=ismain;
        RealStop();
        BackStop();
        int ret=NativeStartRealPlay(m_uuid, m_is_mainstream,m_isp2p);
        if(ret>0){
            m_is_realplay=true;
            m_status=2;
            m_callback_player.ConnectCameraStatus(2);
            // Reopens audio on the new stream so that listening continues.
            if(m_is_listening)NativeOpenAudio();

        }else{
            m_status=-4;
            m_callback_player.ConnectCameraStatus(-4);
        }
        Log.i("java","Self SwitchStream ismain:"+ismain);
    }
    @Override
    public int Snapshot(){
        return -1;
    };
    @Override
    public void YuntaiMoveStep(int angle){


    }

    @Override
    public int GetRecordDays(String time_start, String time_end){
        if(m_uuid==null)return 0;

        Log.i("java","Self GetRecordDays uuid:"+m_uuid+" timestart:"+time_start+" timeend:"+time_end);

        // The range is stored so that BackPlay can use it later. The day list arrives through
        // GetRecordDaysCallBack, and 0 is returned whatever the native result.
        m_time_search_start=time_start;
        m_time_search_end=time_end;

        NativeGetRecordDays(m_uuid,time_start,time_end) ;
        return 0;
    }
    @Override
    public int SearchFile(String time_start, String time_end){
        if(m_uuid==null)return 0;

        Log.i("java","Self SearchFile timestart:"+time_start+" timeend:"+time_end);

        // This range is the one BackPlay later uses to start playback. The file list arrives
        // through FindFileCallBack.
        m_time_search_start=time_start;
        m_time_search_end=time_end;
        NativeFindFile(m_uuid,time_start,time_end) ;
        return 0;
    }
    @Override
    public void PcmCall( byte[]  pcm, int len,int pts){//call back pcm 音频
        Log.i("java","pcm callback size:" + len+" pts:"+pts);
        // Called by AudioCapture, which SpeakStart registered as this object's sink. len is only
        // logged, and the int pts widens to the native long.
        NativeInputSpeekAudio(pcm,  pts);

    }
    @Override
    public int SpeakStart(){
        Log.i("java","start speak");
        // Capture starts before the native talk session, and the call always returns 0.
        AudioCapture.GetInstance().Start(this);
        NativeStartSpeek(m_isp2p);
        return 0;
    }
    @Override
    public void  SpeakStop(){
        AudioCapture.GetInstance().Stop();
        NativeStopSpeek();
    }
    @Override
    public int ListenStart(){
        NativeOpenAudio();
        // SwitchStream reads this flag to reopen audio after a stream restart.
        m_is_listening=true;
        return 0;
    }
    @Override
    public void ListenStop(){
        NativeCloseAudio();
        m_is_listening=false;
    }
    long     pts_differ=0;
    @Override
    public int DownloadRecording(String timestart,String timeend,String path,String filename) throws ParseException {
        if(m_uuid==null)return 0;
        Log.i("java","DownloadRecording timestart:"+timestart+" timeend:"+timeend+" path:"+path+" filenme:"+filename);
        // The path and file name are joined with no separator, so path must end with one. For
        // example, /sdcard/rec/ and a give /sdcard/rec/a.mp4.
        String   file_path=path+filename+".mp4";

        // Returns 0 in every case. Progress and completion are reported only through
        // DowdloadState, which is called on the Timer's own thread.
        int ret=NativeDownloadFile(m_uuid, timestart, timeend,  file_path) ;
        Log.i("java","NativeDownloadFile ret:"+ret);
        if(ret>0){
            // Polls native progress once a second, starting one second after the download begins.
            // A timer still polling an earlier download is cancelled first.
            if(m_download_timer!=null)m_download_timer.cancel();
            final Timer timer=new Timer();
            m_download_timer=timer;
            m_download_timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    int pos=NativeGetDownloadPos();
                    Log.i("java","NativeGetDownloadPos pos:"+pos);
                    // A position equal to the last one is skipped, so each value is reported once.
                    if(pos==m_pre_pos)return;
                    m_pre_pos=pos;
                    // Positions 1 to 98 are reported as state 1. Any other value except 100,
                    // including 99, is only stored in m_pre_pos.
                    if(pos>0&&pos<99) {
                        m_callback_player.DowdloadState(m_uuid,1, pos, file_path);
                    }else if(pos==100) {
                        m_callback_player.DowdloadState(m_uuid,1, pos, file_path);
                        NativeStopDownload();
                        // Resetting to 0 keeps the next download's first position from being
                        // mistaken for a repeat.
                        m_pre_pos=0;
                        // This task's own timer: StopDownload may have nulled the field already.
                        timer.cancel();
                        if(m_download_timer==timer)m_download_timer=null;
                        m_callback_player.DowdloadState(m_uuid,2, pos, file_path);

                    }
                }
            },1000,1000);//每隔一秒调用一次
        }
        return 0;
    }

    /**
     * Last progress value seen, written by the timer thread and by StopDownload.
     */
    int m_pre_pos=0;
    Timer m_download_timer=null;
    @Override
    public void StopDownload(){
        Log.i("java","StopDownload");
        // Cancels the polling timer and resets progress. The native stop runs even when no timer
        // exists.
        if(m_download_timer!=null){m_pre_pos=0;m_download_timer.cancel();m_download_timer=null;}
        NativeStopDownload();
    }
    private native String NativeWeixinSetUnbind();
    private native String NativeGetLastErrorMsg();
    public static native boolean NativeCapture(byte[] data, int width, int height, int rgbbuf_size, String path);
    private native int NativeGetShopsAlarmStatus(int affiliateid,int cameraid);
    private native int NativeSeekBackPlay(String pos);
    private native int NativeModifyPassword(String oldp,String newp);
    private native int NativeSetShopArming(int shopid,int role,int uid);
    private native int NativeGetShopArmingHistory(int shopid, int pagesize, int curpage,int timeperiod);
    private native int NativeGetShopUserList(int affiliateid, int pageindex,int pagesize);
    private native int NativeAddShopUser(int shopid,int role,boolean ismanager,String uphone,String uname,int parentid);
    private native int NativeDelShopUser(int shopid,int role,int uid);


    private native int NativeStartRealPlay(String uuid, boolean isMainStream,boolean isp2p);
    private native int NativeStopRealPlay();
    private native int NativeStartBackPlay(String uuid, String time_start, String time_end, String nas_id,  String loca_session, boolean isp2p, String pos);
    private native int NativeStopBackPlay();
    private native int NativeInit();
    private native int NativeCheckLogin();
    private native int NativeLogin(String uname, String  pwd,  int port, String ip, String token, boolean isHttps, String appid, int flag);
    private native int NativeLogout();
    private native int  NativeGetAffiliateTree(int affiliateid);
    private native int  NativeGetShopList(int cid,int pageindex);
    private native int  NativeGetChannelList(int gid,int pageid);
    private native int  NativeGetRecordDays(String uuid,String time_start,String time_end);
    private native int  NativeFindFile(String uuid,String starttime,String endtime);
    private native int  NativeOpenAudio();
    private native int  NativeCloseAudio();

    private native int  NativeStartSpeek(boolean isp2p);
    private native int  NativeInputSpeekAudio(byte[] data,long pts);
    private native int  NativeStopSpeek();
    private native int  NativeDownloadFile(String uuid,String timestart,String timeend,String filepath);
    private native int  NativeStopDownload();
    private native int  NativeGetDownloadPos();
    private native String NativeGetLoginMsg();
    private native int NativeGetLastError();


    /**
     * Each of these methods passes its arguments to the matching NativeSDKListen method unchanged,
     * so m_callback must already be set.
     */
    public void AffiliateTreeCallBack(String msg,int ret) {

        m_callback.GetAffiliateTreeCallBack(msg,ret);
    }

    public void ShopListCallBack(String msg,int ret){
        m_callback.GetShopListCallBack( msg, ret);
    }//获取列表

    public void ChannelListCallBack(String msg,int ret){
        m_callback.GetChannelListCallBack( msg, ret);
    }//获取通道列表

    public void ShopsAlarmStatusCallBack(String data,int result){
        m_callback.GetShopsAlarmStatusCallBack( data, result);
    }

    public void ShopArmingCallBack(int shopid,String data,int result){
        m_callback.GetShopArmingCallBack( shopid, data, result);
    }
    public void ShopArmingHistoryCallBack(int shopid,String data,int result){
        m_callback.GetShopArmingHistoryCallBack( shopid, data, result);
    }

    public void ShopUserListCallBack(int shopid,String data, int result){
        m_callback.GetShopUserListCallBack( shopid,data,  result);
    }

    public void ShopUserAddCallBack(int shopid,String data, int result){
        m_callback.GetShopUserAddCallBack( shopid,data,  result);
    }

    public void ShopUserDelCallBack(int shopid,String data, int result){
        m_callback.GetShopUserDelCallBack( shopid,data,  result);
    }

    /**
     * The first frame after a start moves the status to 4 for live play or 3 for playback,
     * reported once. For example, after RealPlay sets 2, the first frame reports 4 and later
     * frames report nothing. The data is then forwarded with the current uuid.
     */
    public void RealDataCallBack(byte[] data, int size,int pts){

        if(m_is_realplay){
            if(m_status!=4){
                m_callback_player.ConnectCameraStatus(4);
                m_status=4;
            }
        }else if(m_is_backplay){
            if(m_status!= 3){
                m_callback_player.ConnectCameraStatus(3);
                m_status=3;
            }
        }
        m_callback_player.RealDataCallBack(m_uuid,data,  size,pts);
    }
    /**
     * Uses the same status logic as RealDataCallBack, but forwards YUV frames.
     */
    public void RealYuvCallBack(byte[] data, int size,int pts){
        if(m_is_realplay){
            if(m_status!=4){
                m_callback_player.ConnectCameraStatus(4);
                m_status=4;
            }
        }else if(m_is_backplay){
            if(m_status!= 3){
                m_callback_player.ConnectCameraStatus(3);
                m_status=3;
            }
        }
        m_callback_player.RealDataCallBackYuv(m_uuid,data,  size,pts);
    }


    String ConvertVideoFle(List<SelfVideoFileInfo> files){

        // Null input returns null before m_firstfile is reset, so the earliest file from the
        // previous search stays in place.
        if(files==null)return null;
        m_firstfile=null;
        long  begin=Long.MAX_VALUE;
        List<CNVideoFile> cnflist=new ArrayList<CNVideoFile>();
        try {
            for(SelfVideoFileInfo sf: files){
                CNVideoFile cnf=new CNVideoFile();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Times are parsed as yyyy-MM-dd HH:mm:ss in the device's default time zone into
                // epoch milliseconds.
                cnf.m_start_time=format.parse(sf.getStarttime()).getTime();
                cnf.m_end_time=format.parse(sf.getEndtime()).getTime();
                cnflist.add(cnf);
                // The strict comparison keeps the first of equal start times. For example, starts
                // of 10:05, 09:30 and 09:30 select the second file. An empty list gives "[]" and
                // leaves m_firstfile null, so BackPlay then returns -1.
                if(begin>cnf.m_start_time){
                    m_firstfile=sf;
                    begin=cnf.m_start_time;
                }
            }
        }catch (Exception e){
            Log.i("java","NativePlayerSelfImpl ConvertVideoFle exception");
            // Any parse failure returns null, but m_firstfile keeps the earliest file found before
            // the failure.
            return null;
        }
        Gson   out=new Gson();
        return out.toJson(cnflist);

    }
    public void GetRecordDaysCallBack(String records){
        m_callback_player.GetRecordDaysCallBack(m_uuid,records);
    }
    public void FindFileCallBack( String json) {
        Log.i("java", "FindFileCallBack json:" + json);
        try {
            // The response must contain vod_session and data.list. The session is stored before
            // the list is read, so it is updated even if reading the list fails.
            JSONObject obj = new JSONObject(json);
            m_vodsession = obj.getString("vod_session");
            JSONArray arr=obj.getJSONObject("data").getJSONArray("list");

            Gson out=new Gson();
            m_list_files=out.fromJson(arr.toString(),new TypeToken<List<SelfVideoFileInfo>>() {}.getType());
          } catch (Exception e) {
            Log.i("java","FindFileCallBack exception");
            m_list_files=null;
        }
        String    sout=ConvertVideoFle(m_list_files);
        // The listener receives the converted JSON, or null if parsing or conversion failed.
        m_callback_player.FindFileCallBack(m_uuid,sout);

    }

    public void NotifyPlayUnixTime(int ut){
        m_callback_player.PlayUnixTimeCallBack(m_uuid,ut);
    }
    public void SpeekDataCallBack(byte[] data){
        m_callback_player.SpeakDataCallBack(m_uuid,data);
    }

}
