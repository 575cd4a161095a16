/*
 * Sits between the calls from Dart and the native SDK objects, and routes SDK callbacks back.
 * Platform calls such as login, shops, users and arming always go to m_self; camera calls go to
 * m_player, which InitCamera points at one of two backends, so InitCamera must run before any
 * camera call. Status and list callbacks arrive on SDK threads and are posted to the main looper,
 * where the call object held by Task sends them to Dart. Video frames and audio data do not pass
 * through the looper: they go straight from the calling thread to Task and to AudioPlayer.
 */
package com.caltalia.monitor.nativesdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.caltalia.monitor.Task;
import com.caltalia.monitor.media.AudioPlayer;
import com.caltalia.monitor.nativesdk.common.NativePlayerInterface;
import com.caltalia.monitor.nativesdk.common.NativePlayerListen;
import com.caltalia.monitor.nativesdk.common.NativeSDKListen;
import com.caltalia.monitor.nativesdk.hixinsdk.HiXinSdkImpl;
import com.caltalia.monitor.nativesdk.selfsdk.NativePlayerSelfImpl;

import java.text.ParseException;

/**
 * Manager between FlutterCall and the SDKs. Platform calls go to the platform SDK; camera calls
 * go to the backend that InitCamera picked. SDK callbacks arrive on the SDKs' threads and are
 * posted to the main looper, where FlutterCall sends them to Dart.
 */
public class NativeMan implements NativeSDKListen, NativePlayerListen {
    /**
     * Serves every platform call and, for any camera type other than 1, is also the camera
     * backend.
     */
    NativePlayerSelfImpl m_self;
    HiXinSdkImpl m_hixin;
    /**
     * Null until InitCamera runs; every camera method dereferences it.
     */
    NativePlayerInterface m_player = null;
    /**
     * Bound to the main looper, so every posted callback runs on the main thread whatever thread
     * the SDK used.
     */
    Handler m_handler = new Handler(Looper.getMainLooper());

    public NativeMan(){
        m_self = new NativePlayerSelfImpl();
        // Registers this object for platform callbacks; for either backend, player callbacks are
        // registered only in InitCamera.
        m_self.SetNativeCB(this);
        m_hixin = new HiXinSdkImpl();
    }

    //平台
    public int Login(String ip, String api, int port, String username, String password, boolean isp2p, String deviceid, int mode){
        // The arguments are passed in the SDK's own order, which differs from this method's; the
        // outcome is also delivered later through LoginCallBack.
        return m_self.Login(username, password, port, ip, api, isp2p, deviceid, mode);
    }
    public void Logout(){
        m_self.Logout();
    }
    public void SetConfig(boolean isp2p){
        m_self.SetConfig(isp2p);
    }
    public String ModifyPassword(String oldpassword, String newpassword){
        return m_self.ModifyPassword(oldpassword, newpassword);
    }
    public String WeixinUnbind(){
        return m_self.WeixinSetUnbind();
    }
    /**
     * The SDK's list callbacks carry a based_id that is forwarded to Dart unchanged with the
     * reply.
     */
    public int GetAffiliateTree(int id){
        return m_self.GetAffiliateTree(id);
    }
    public int GetShopList(int affiliateid, int id){
        return m_self.GetShopList(affiliateid, id);
    }
    public int GetShopsAlarmStatus(int affiliateid, int id){
        return m_self.GetShopsAlarmStatus(affiliateid, id);
    }
    public int GetChannelList(int shopid, int id){
        return m_self.GetChannelList(shopid, id);
    }
    public int ArmingDo(int shopid, boolean isarming, int id){
        return m_self.ArmingDo(shopid, isarming, id);
    }
    public int GetShopArmingHistory(int shopid, int type, int pageindex, int id){
        return m_self.GetShopArmingHistory(shopid, type, pageindex, id);
    }
    public int GetUserList(int shopid, int pageindex, int id){
        return m_self.GetShopUserList(shopid, pageindex, id);
    }
    public int AddUser(int shopid, int userid, boolean isadmin, String tel, String name, int id){
        return m_self.AddShopUser(shopid, userid, isadmin, tel, name, id);
    }
    public int DelUser(int shopid, int userid, int id){
        return m_self.DelShopUser(shopid, userid, id);
    }

    //摄像头: type 1 是HiXin P2P摄像头，其他是平台摄像头
    public void InitCamera(String uuid, String user, String password, int type){
        // The listener is set on every call, so switching between backends also moves the player
        // callbacks to the chosen one.
        m_player = type == 1 ? m_hixin : m_self;
        m_player.SetPlayerListen(this);
        m_player.InitCamera(uuid, user, password);
    }
    public void DeinitCamera(){
        m_player.DeinitCamera();
    }
    public int RealPlay(){
        return m_player.RealPlay();
    }
    public void RealStop(){
        m_player.RealStop();
    }
    public void PlayOrPause(boolean ispause){
        m_player.PlayOrPause(ispause);
    }
    public int Snapshot(){
        return m_player.Snapshot();
    }
    public void SwitchStream(boolean ismain){
        m_player.SwitchStream(ismain);
    }
    public void YuntaiMoveStep(int step){
        m_player.YuntaiMoveStep(step);
    }
    public void ListenStart(){
        // The audio player is set up and started before listening begins, so the first
        // SpeakDataCallBack already has a running player.
        AudioPlayer.GetInstance().Init();
        AudioPlayer.GetInstance().PlayOrPause(true);
        m_player.ListenStart();
    }
    public void ListenStop(){
        // Shuts down in reverse order: the source stops first, then the player is paused and
        // released.
        m_player.ListenStop();
        AudioPlayer.GetInstance().PlayOrPause(false);
        AudioPlayer.GetInstance().Deinit();
    }
    public int SpeakStart(){
        return m_player.SpeakStart();
    }
    public void SpeakStop(){
        m_player.SpeakStop();
    }
    /**
     * A date that fails to parse is logged and reported as -1 instead of an exception.
     */
    public int GetRecordDays(String timestart, String timeend){
        try {
            return m_player.GetRecordDays(timestart, timeend);
        } catch (ParseException e) {
            Log.i("java", "GetRecordDays ParseException:" + e.getMessage());
            return -1;
        }
    }
    public int SearchFile(String timestart, String timeend){
        try {
            return m_player.SearchFile(timestart, timeend);
        } catch (ParseException e) {
            Log.i("java", "SearchFile ParseException:" + e.getMessage());
            return -1;
        }
    }
    public int BackPlay(String timefilestart, String timestart, String timeend){
        try {
            return m_player.BackPlay(timefilestart, timestart, timeend);
        } catch (ParseException e) {
            Log.i("java", "BackPlay ParseException:" + e.getMessage());
            return -1;
        }
    }
    public void BackStop(){
        m_player.BackStop();
    }
    /**
     * Unlike the other time-based calls, a ParseException here propagates to the caller.
     */
    public int DownloadRecording(String timefilestart, String timefileend, String downloadpath, String filename) throws ParseException {
        return m_player.DownloadRecording(timefilestart, timefileend, downloadpath, filename);
    }
    public void StopDownload(){
        m_player.StopDownload();
    }

    //SDK回调，转到主线程发给Flutter
    void post(Runnable runnable){
        m_handler.post(runnable);
    }

    @Override
    public void LoginCallBack(final int i_result, final String sDescribe){
        // The arguments are captured as finals, so the runnable uses the values from this callback
        // even though it runs later on the main thread.
        post(new Runnable() {
            @Override
            public void run() {
                Task.getInstance().m_flutter_call.sendFlutterMsgLoginResult(i_result, sDescribe);
            }
        });
    }
    @Override
    public void GetAffiliateTreeCallBack(final String sAffiliateTree, final int based_id){
        post(new Runnable() {
            @Override
            public void run() {
                Task.getInstance().m_flutter_call.sendFlutterMsgAffiliateTree(sAffiliateTree, based_id);
            }
        });
    }
    @Override
    public void GetChannelListCallBack(final String sChannelList, final int based_id){
        post(new Runnable() {
            @Override
            public void run() {
                Task.getInstance().m_flutter_call.sendFlutterMsgChannelList(sChannelList, based_id);
            }
        });
    }
    @Override
    public void GetShopListCallBack(final String sShopList, final int based_id){
        post(new Runnable() {
            @Override
            public void run() {
                Task.getInstance().m_flutter_call.sendFlutterMsgShopList(sShopList, based_id);
            }
        });
    }
    /**
     * Only the result and based_id reach Dart; the message is dropped.
     */
    @Override
    public void GetShopArmingCallBack(final int result, String message, final int based_id){
        post(new Runnable() {
            @Override
            public void run() {
                Task.getInstance().m_flutter_call.sendFlutterMsgShopArming(result, based_id);
            }
        });
    }
    @Override
    public void GetShopsAlarmStatusCallBack(final String sShopAlarmStatusList, final int based_id){
        post(new Runnable() {
            @Override
            public void run() {
                Task.getInstance().m_flutter_call.sendFlutterMsgShopsAlarm(sShopAlarmStatusList, based_id);
            }
        });
    }
    /**
     * Only the message and based_id reach Dart; the result is dropped.
     */
    @Override
    public void GetShopArmingHistoryCallBack(int result, final String message, final int based_id){
        post(new Runnable() {
            @Override
            public void run() {
                Task.getInstance().m_flutter_call.sendFlutterMsgShopArmingHistory(message, based_id);
            }
        });
    }
    @Override
    public void GetShopUserListCallBack(int result, final String message, final int based_id){
        post(new Runnable() {
            @Override
            public void run() {
                Task.getInstance().m_flutter_call.sendFlutterMsgUserList(message, based_id);
            }
        });
    }
    @Override
    public void GetShopUserAddCallBack(final int result, final String message, final int based_id){
        post(new Runnable() {
            @Override
            public void run() {
                Task.getInstance().m_flutter_call.sendFlutterMsgUserAdd(result, message, based_id);
            }
        });
    }
    @Override
    public void GetShopUserDelCallBack(final int result, final String message, final int based_id){
        post(new Runnable() {
            @Override
            public void run() {
                Task.getInstance().m_flutter_call.sendFlutterMsgUserDel(result, message, based_id);
            }
        });
    }

    @Override
    public void ConnectCameraStatus(final int status){
        post(new Runnable() {
            @Override
            public void run() {
                Task.getInstance().m_flutter_call.sendFlutterMsgConnectStatus(status);
            }
        });
    }
    @Override
    public void RealDataCallBack(String sDevId, byte[] data, int width, int height){
    }
    @Override
    public void RealDataCallBackYuv(String sDevId, byte[] data, int width, int height){
        // Runs on the SDK thread without posting; the size is set before the data, so the queued
        // frame carries this frame's size.
        Task.getInstance().PrepareSize(width, height);
        Task.getInstance().YuvDisplay(data);
    }
    @Override
    public void SpeakDataCallBack(String sDevId, byte[] data){
        // Received audio goes directly into AudioPlayer on the SDK thread, and the whole array
        // length is passed as the sample count.
        AudioPlayer.GetInstance().Input(data, data.length);
    }
    @Override
    public void FindFileCallBack(String sDevId, final String file_name){
        post(new Runnable() {
            @Override
            public void run() {
                Task.getInstance().m_flutter_call.sendFlutterMsgSearchFile(file_name);
            }
        });
    }
    @Override
    public void DowdloadState(String sDevId, final int i_state, final int i_len, final String sdata){
        post(new Runnable() {
            @Override
            public void run() {
                Task.getInstance().m_flutter_call.sendFlutterDownloadState(i_state, i_len, sdata);
            }
        });
    }
    @Override
    public void PlayUnixTimeCallBack(String sDevId, final int i_play_laxis_time){
        post(new Runnable() {
            @Override
            public void run() {
                Task.getInstance().m_flutter_call.sendFlutterMsgPlayTime(i_play_laxis_time);
            }
        });
    }
    @Override
    public void GetRecordDaysCallBack(String sDevId, final String sRecordDays){
        post(new Runnable() {
            @Override
            public void run() {
                Task.getInstance().m_flutter_call.sendFlutterMsgGetRecordDays(sRecordDays);
            }
        });
    }
}
