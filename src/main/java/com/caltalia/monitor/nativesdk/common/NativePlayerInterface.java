/*
 * Common player contract for one camera: setting up the device object, live preview, snapshot,
 * stream switching, audio listen and talk, pan-tilt steps, and searching, playing back and
 * downloading recordings. Results and data come back through the NativePlayerListen passed to
 * SetPlayerListen.
 */
package com.caltalia.monitor.nativesdk.common;

import java.text.ParseException;

//播放器通用接口
public interface NativePlayerInterface {
    int SetPlayerListen(NativePlayerListen listen);      //设置native播放器监听
    void InitCamera(String sDevId,String sUserName,String sPassword);//初始化摄像头
    void DeinitCamera();//销毁设备对象
    int RealPlay(); //启动预览
    void RealStop();//关闭预览
    void PlayOrPause(boolean play);//开始播放或者暂停播放，true为开始播放,false为暂停播放
    int Snapshot();                 //快照
    void SwitchStream(boolean main_stream); //切换主码流 true 为切换到主码流，false为切换到子码流
    int ListenStart();                        //启动设备监听
    void ListenStop();                              //关闭设备监听
    int SpeakStart();                      //启动语音对讲
    void SpeakStop();                               //关闭语音对讲
    void YuntaiMoveStep(int operate);   //云台运动 操作码 0x00单步移动
    /**
     * The time arguments are strings, and implementations may throw ParseException when they
     * cannot parse them.
     */
    int SearchFile(String start_time,String end_time) throws ParseException; //搜索录像文件
    int GetRecordDays(String startDate, String endDate) throws ParseException;//获取录像天数
    int BackPlay(String filename,String start_unixtime,String end_unixtime) throws ParseException;                        //回放录像文件
    void StopDownload();                               //停止录像下载
    void BackStop();                                         //回放停止
    int DownloadRecording(String file_name,String save_path,String start_time,String end_time) throws ParseException;//下载录像文件
}
