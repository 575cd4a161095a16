package com.caltalia.monitor.nativesdk.common;

/**
 * Callbacks through which a player delivers connection status, live frames, talk audio, search
 * results, download progress, playback time and record days. Every callback except
 * ConnectCameraStatus names the device by sDevId.
 */
public interface NativePlayerListen {
    void ConnectCameraStatus(int status);                    //摄像机链接状态
    void RealDataCallBack(String sDevId,byte[] data, int width, int height);              //实时数据回调
    void RealDataCallBackYuv(String sDevId,byte[] data, int width, int height);          //实时yuv数据回调
    void SpeakDataCallBack(String sDevId,byte[] data); //音频对讲数据回调
    void FindFileCallBack(String sDevId,String file_name); //录像查找回调
    void DowdloadState(String sDevId,int i_state,int i_len,String sdata); //录像下载状态回调
    void PlayUnixTimeCallBack(String sDevId,int i_play_laxis_time); //回放时间回调
    void GetRecordDaysCallBack(String sDevId,String sRecordDays); //录像天数回调
}
