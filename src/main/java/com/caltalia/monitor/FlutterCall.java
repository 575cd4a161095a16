/*
 * Connects the Flutter UI to native code through one incoming and five outgoing method channels.
 * Calls arriving on the call channel are switched on their method name, their typed arguments are
 * unpacked, and the work is passed to the object in Task.getInstance().m_native_man, or to Task
 * itself for texture and display work. The reply is either that object's return value or a plain 0
 * acknowledgement. Most device-channel senders wrap a JSON fragment and an id into a JSON string,
 * while the searchfile senders pass raw values; each sender invokes a named method on the matching
 * channel. dispose detaches the handler from the call channel.
 */
package com.caltalia.monitor;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.text.ParseException;

public class FlutterCall implements MethodChannel.MethodCallHandler {
    private TextureRegistry textures;

    /**
     * The only channel given a handler; the other five are only used to invoke methods on the Dart
     * side.
     */
    private final MethodChannel methodChannel;
    private final MethodChannel methodChannel_login;
    private final MethodChannel methodChannel_device;
    private final MethodChannel methodChannel_camera;
    private final MethodChannel methodChannel_searchfile;
    private final MethodChannel methodChannel_downloadrecording;

    /** Creates the method channels; only the "call" channel receives calls. */
    public FlutterCall(BinaryMessenger messenger) {
        this.methodChannel = new MethodChannel(messenger, "plugins.flutter.io/call");
        // From here until dispose clears it, every call arriving on the call channel is routed to
        // onMethodCall on this object.
        this.methodChannel.setMethodCallHandler(this);

        //收/发 登录
        this.methodChannel_login = new MethodChannel(messenger, "plugins.flutter.io/login");
        //收/发 管理设备
        this.methodChannel_device = new MethodChannel(messenger, "plugins.flutter.io/device");
        //收/发 监控实时
        this.methodChannel_camera = new MethodChannel(messenger, "plugins.flutter.io/camera");
        //收/发 录像回放
        this.methodChannel_searchfile = new MethodChannel(messenger, "plugins.flutter.io/searchfile");
        //下载录像
        this.methodChannel_downloadrecording = new MethodChannel(messenger, "plugins.flutter.io/downloadrecording");
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Every incoming method name is logged before dispatch, including names that end in
        // notImplemented.
        Log.i("java", "onMethodCall methodCall:" + call.method);
        switch (call.method) {
            case "getPlatformVersion":
                result.success("v2.0");
                break;
            case "getAndroidSdkVersion":
                Log.i("java", "android sdk int:" + Build.VERSION.SDK_INT);
                // Replies with the raw int API level, for example 33, not a version string.
                result.success(Build.VERSION.SDK_INT);
                break;
            case "weixinunbind":
                // The native return value goes straight back as the reply, whatever its type.
                result.success(Task.getInstance().m_native_man.WeixinUnbind());
                break;
            case "createtexture": {
                result.success(Task.getInstance().CreateTexture());
                break;
            }
            case "disposetexture":
                Task.getInstance().DisposeTexture();
                result.success(0);
                break;
            case "setconfig": {
                // These casts unbox the Object from call.argument, so each key must be present
                // with the matching Dart type, or a NullPointerException or ClassCastException
                // leaves the handler.
                boolean p2p = (boolean) call.argument("isp2p");
                Task.getInstance().m_native_man.SetConfig(p2p);
                result.success(0);
                break;
            }
            case "playerwndsize": {
                int width = (int) call.argument("width");
                int height = (int) call.argument("height");
                boolean full = (boolean) call.argument("isfull");

                result.success(0);
                break;
            }
            case "screenfullexit":{
                result.success(0);
                break;
            }
            case "logout": {
                Task.getInstance().m_native_man.Logout();
                result.success(0);
                break;
            }
            case "getrecorddays": {
                String timestart = (String) call.argument("timestart");
                String timeend = (String) call.argument("timeend");
                // Cast to long before replying, as snapshot, searchfile, backplay and login also
                // do.
                result.success((long) Task.getInstance().m_native_man.GetRecordDays(timestart, timeend));
                break;
            }
            case "getaffilicatetree":{
                int id = (int) call.argument("id");
                // The reply 0 only acknowledges the request. Tree JSON reaches Dart through
                // sendFlutterMsgAffiliateTree, which carries an id field.
                Task.getInstance().m_native_man.GetAffiliateTree(id);
                result.success(0);
                break;
            }
            case "getshoplist": {
                int affilicateid = (int) call.argument("affilicateid");
                int id = (int) call.argument("id");
                Task.getInstance().m_native_man.GetShopList(affilicateid, id);
                result.success(0);
                break;
            }
            case "getshopsalarmstatus":{
                int affilicateid = (int) call.argument("affilicateid");
                int id = (int) call.argument("id");
                Task.getInstance().m_native_man.GetShopsAlarmStatus(affilicateid,id);
                result.success(0);
                break;
            }
            case "getchannellist": {
                int shopid = (int) call.argument("shopid");
                int id = (int) call.argument("id");
                Task.getInstance().m_native_man.GetChannelList(shopid, id);
                result.success(0);
                break;
            }
            case "getarminghistory": {
                int shopid = (int) call.argument("shopid");
                int type = (int) call.argument("type");
                int pageindex = (int) call.argument("pageindex");
                int id = (int) call.argument("id");
                result.success(Task.getInstance().m_native_man.GetShopArmingHistory(shopid, type, pageindex, id));
                break;
            }
            case "armingset": {
                int shopid = (int) call.argument("shopid");
                int id = (int) call.argument("id");
                // Arming and disarming share ArmingDo; only the boolean differs, true here and
                // false in armingremove.
                result.success(Task.getInstance().m_native_man.ArmingDo(shopid, true, id));
                break;
            }
            case "armingremove": {
                int shopid = (int) call.argument("shopid");
                int id = (int) call.argument("id");
                result.success(Task.getInstance().m_native_man.ArmingDo(shopid, false, id));
                break;
            }
            case "useradd":{
                int shopid = (int) call.argument("shopid");
                // The Dart key userid feeds adduserid; tel and name become the phone and the name.
                int adduserid = (int) call.argument("userid");
                int id = (int) call.argument("id");
                boolean useradmin = (boolean)call.argument("isadmin");
                String userphone = (String) call.argument("tel");
                String username = (String) call.argument("name");
                // The argument order (shopid, user id, admin flag, phone, name, id) differs from
                // the order the values were read in.
                result.success(Task.getInstance().m_native_man.AddUser(shopid, adduserid, useradmin,userphone,username, id));
                break;
            }
            case "userdel":{
                int shopid = (int) call.argument("shopid");
                int deluserid = (int) call.argument("userid");
                int id = (int) call.argument("id");
                result.success(Task.getInstance().m_native_man.DelUser(shopid, deluserid, id));
                break;
            }
            case "userlistget": {
                int shopid = (int) call.argument("shopid");
                int userpageindex = (int) call.argument("pageindex");
                int id = (int) call.argument("id");
                result.success(Task.getInstance().m_native_man.GetUserList(shopid, userpageindex, id));
                break;
            }
            case "modifypassword":{
                String oldPassword = (String)call.argument("password_old");
                String newPassword = (String)call.argument("password_new");
                Log.i("java", "onMethodCall modifypassword");
                result.success(Task.getInstance().m_native_man.ModifyPassword(oldPassword,newPassword));
                break;
            }
            case "playviewadjust":{
                int adjustType = (int)call.argument("type");
                // Type 1 zooms about a focal point, 2 pans, and 3 restores. Any other value
                // changes nothing but still gets the reply 0.
                if(adjustType == 1){
                    // scale must arrive as a Dart double; a whole number such as 2 arrives as
                    // Integer and the (double) cast throws ClassCastException.
                    double fscale = (double)call.argument("scale");
                    int focalX = (int)call.argument("focal_x");
                    int focalY = (int)call.argument("focal_y");
                    Task.getInstance().DisplayScale(fscale,focalX,focalY);
                }else if(adjustType == 2){
                    int moveX = (int)call.argument("move_x");
                    int moveY = (int) call.argument("move_y");
                    Task.getInstance().DisplayMove(moveX,moveY);
                }else if(adjustType == 3){
                    Task.getInstance().DisplayRestore();
                }
                result.success(0);
                break;
            }
            case "realplay": {
                // Native codes are folded to two values: any result of 0 or more becomes 0, and a
                // negative one becomes -1. For example, 5 gives 0 and -3 gives -1.
                result.success(Task.getInstance().m_native_man.RealPlay() >= 0 ? 0L : -1L);
                break;
            }
            case "realstop":{
                Task.getInstance().m_native_man.RealStop();
                result.success(0);
                break;
            }
            case "switchstream": {
                boolean ismain = (boolean) call.argument("ismain");
                Task.getInstance().m_native_man.SwitchStream(ismain);
                result.success(0);
                break;
            }
            case "snapshot": {
                result.success((long) Task.getInstance().m_native_man.Snapshot());
                break;
            }
            case "yuntaimovestep": {
                int step = (int)call.argument("direction");
                Task.getInstance().m_native_man.YuntaiMoveStep(step);
                result.success(0);
                break;
            }
            case "refreshcamerapage":{
                // Posting to the main looper defers the refreshcamerapage message until this
                // handler returns, so Dart gets the reply 0 first. The message goes through the
                // FlutterCall held by Task, not necessarily this instance.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Task.getInstance().m_flutter_call.sendFlutterMsgRefrshCameraPage();
                    }
                });
                result.success(0);
                break;
            }
            case "listenstart":{
                Task.getInstance().m_native_man.ListenStart();
                result.success(0);
                break;
            }
            case "listenstop":{
                Task.getInstance().m_native_man.ListenStop();
                result.success(0);
                break;
            }
            case "speekstart":{
                result.success(Task.getInstance().m_native_man.SpeakStart());
                break;
            }
            case "speekstop":{
                // Any exception from SpeakStop is printed and swallowed so that the reply 0 below
                // is still sent.
                try {
                    Task.getInstance().m_native_man.SpeakStop();
                }catch (Exception e) {
                    e.printStackTrace();
                }

                result.success(0);
                break;
            }
            case "incamera":{
                // Dart keys differ from the local names: uuid fills company and type fills
                // channel.
                String company = (String)call.argument("uuid");
                String user = (String)call.argument("username");
                String password = (String)call.argument("password");
                int channel = (int)call.argument("type");
                Task.getInstance().m_native_man.InitCamera(company,user,password,channel);
                result.success(0);
                break;
            }
            case "outcamera":{
                Task.getInstance().m_native_man.DeinitCamera();
                result.success(0);
                break;
            }
            case "searchfile":{
                String timeFileStart = (String) call.argument("timestart");
                String timeFileEnd = (String) call.argument("timeend");
                result.success((long) Task.getInstance().m_native_man.SearchFile(timeFileStart, timeFileEnd));
                break;
            }
            case "login": {
                String username = (String) call.argument("username");
                String password = (String) call.argument("password");
                String ip = (String) call.argument("ip");
                String api = (String) call.argument("api");
                int port = (int) call.argument("port");
                boolean p2p = (boolean) call.argument("isp2p");
                String gdeviceid = (String) call.argument("deviceid");
                // The Dart key mode supplies channelid.
                int channelid = (int) call.argument("mode");
                String picture_path = (String) call.argument("picture_path");

                // The picture path is stored on Task before Login runs, so it stays set even when
                // Login throws.
                Task.getInstance().m_filepath_picture = picture_path;

                try {
                    result.success((long)Task.getInstance().m_native_man.Login(ip, api, port, username, password, p2p, gdeviceid, channelid));
                }catch (Exception e){
                    e.printStackTrace();
                }

                break;
            }
            case "playorpause":{
                boolean ispause = (boolean)call.argument("ispause");
                Task.getInstance().m_native_man.PlayOrPause(ispause);
                result.success(0);
                break;
            }
            case "backplay":{
                String timefilestart = (String) call.argument("timefilestart");
                String timestart = (String) call.argument("timestart");
                String timeend = (String) call.argument("timeend");
                result.success((long) Task.getInstance().m_native_man.BackPlay(timefilestart,timestart, timeend));
                break;
            }
            case "backstop":{
                Task.getInstance().m_native_man.BackStop();
                result.success(0);
                break;
            }
            case "downloadrecording":{
                String timefilestart = (String) call.argument("timefilestart");
                String timefileend = (String) call.argument("timefileend");
                String downloadpath = (String) call.argument("downloadpath");
                String filename = (String) call.argument("filename");

                // DownloadRecording declares ParseException; it is caught and printed here, and
                // the reply 0 follows either way.
                try {
                    Task.getInstance().m_native_man.DownloadRecording(timefilestart,timefileend,downloadpath,filename);
                }catch (ParseException e) {
                    e.printStackTrace();
                }

                result.success(0);
                break;
            }
            case "stopdownload":{
                Task.getInstance().m_native_man.StopDownload();
                result.success(0);
                break;
            }
            default:
                // Unknown method names reach Dart as a MissingPluginException.
                result.notImplemented();
                break;
        }
    }

    /**
     * msg_str is inserted between quotes as a JSON string under the key resaon, spelled as the
     * Dart side reads it. For example, 1 and "ok" give {"result":1, "resaon":"ok"}.
     */
    public void sendFlutterMsgLoginResult(int login_result,String  msg_str)  {
        String stringJson = "{\"result\":" + login_result + ", \"resaon\":\"" + msg_str + "\"}";
        Log.i("java", "methodChannel login getLoginResult:" + stringJson);

        // A null callback makes this fire-and-forget, so any Dart reply or error is dropped.
        methodChannel_login.invokeMethod("getLoginResult", stringJson,null);
    }

    /**
     * msg_str must be non-null JSON text; it is inserted unquoted as the result value. An empty
     * string becomes {} so the envelope stays parseable; for example, "" with id 7 gives
     * {"result":{}, "id":7}.
     */
    public void sendFlutterMsgAffiliateTree(String msg_str,int id){
        if(msg_str.isEmpty()){
            msg_str = "{}";
        }

        Log.i("java", "methodChannel device getAffiliateTree:"+ msg_str);
        String stringJson = "{\"result\":"+ msg_str +", \"id\":"+ id +"}";
        methodChannel_device.invokeMethod("getAffiliateTree",stringJson,null);
    }

    /**
     * Same envelope and empty-string rule as sendFlutterMsgAffiliateTree, sent as getShopList on
     * the device channel.
     */
    public void sendFlutterMsgShopList(String msg_str,int id){
        if(msg_str.isEmpty()){
            msg_str = "{}";
        }
        Log.i("java", "methodChannel device getShopList:"+msg_str);
        String stringJson = "{\"result\":"+ msg_str +", \"id\":"+id+"}";
        methodChannel_device.invokeMethod("getShopList",stringJson,null);
    }

    /**
     * Unlike its neighbours, this one logs only the method name, not the payload.
     */
    public void sendFlutterMsgShopsAlarm(String msg_str,int id){
        if(msg_str.isEmpty()){
            msg_str = "{}";
        }

        Log.i("java", "methodChannel device getshopsalarm");
        String stringJson = "{\"result\":"+ msg_str +", \"id\":"+id+"}";
        methodChannel_device.invokeMethod("getshopsalarm",stringJson,null);

    }

    /**
     * Channel lists go out on the camera channel, not the device channel used by the other list
     * senders.
     */
    public void sendFlutterMsgChannelList(String msg_str,int id){
        if(msg_str.isEmpty()){
            msg_str = "{}";
        }
        Log.i("java", "methodChannel device getChannelist:"+msg_str);
        String stringJson = "{\"result\":"+ msg_str +", \"id\":"+ id +"}";
        methodChannel_camera.invokeMethod("getChannelist",stringJson,null);
    }
    /**
     * Sends no arguments, only the method name. onMethodCall reaches it through a main-looper
     * post.
     */
    public void sendFlutterMsgRefrshCameraPage(){
        methodChannel_camera.invokeMethod("refreshcamerapage",null,null);
    }

    /**
     * This envelope carries the numeric status rather than a JSON fragment, for example
     * {"status":1, "id":3}.
     */
    public void sendFlutterMsgShopArming(int status,int id){
        Log.i("java", "methodChannel device ShopArming:"+status);
        String stringJson = "{\"status\":"+ status +", \"id\":"+ id +"}";

        methodChannel_device.invokeMethod("defendresult",stringJson,null);
    }

    /**
     * Same envelope as the other list senders, under the name getshoparminghistory.
     */
    public void sendFlutterMsgShopArmingHistory(String msg_str,int id){
        if(msg_str.isEmpty()){
            msg_str = "{}";
        }
        Log.i("java", "methodChannel device ShopArmingHistory:"+ msg_str);
        String stringJson = "{\"result\":"+ msg_str +", \"id\":"+id+"}";
        methodChannel_device.invokeMethod("getshoparminghistory",stringJson,null);
    }

    /**
     * Same envelope as the other list senders; msg_str must be non-null, as there is no null check
     * here.
     */
    public void sendFlutterMsgUserList(String msg_str,int id){
        if(msg_str.isEmpty()){
            msg_str = "{}";
        }
        Log.i("java", "methodChannel device getUserlist:"+msg_str);

        String stringJson = "{\"result\":"+msg_str+", \"id\":"+id+"}";
        methodChannel_device.invokeMethod("getUserlist",stringJson,null);
    }

    /**
     * Unlike the list senders, null is handled here as well as empty. The reply adds a status
     * field beside result and id.
     */
    public void sendFlutterMsgUserAdd(int status,String msg_str,int id){
        Log.i("java", "methodChannel device user status:" + status);

        if(msg_str == null || msg_str.isEmpty()){
            msg_str = "{}";
        }
        String stringJson = "{\"result\":"+msg_str+", \"status\":"+status+", \"id\":"+id+"}";
        methodChannel_device.invokeMethod("userresult",stringJson,null);
    }

    /**
     * Sends exactly the same JSON shape and method name, userresult, as sendFlutterMsgUserAdd, so
     * the Dart side receives add and delete outcomes through one method.
     */
    public void sendFlutterMsgUserDel(int status,String msg_str,int id){
        Log.i("java", "methodChannel device user status:" + status);

        if(msg_str == null || msg_str.isEmpty()){
            msg_str = "{}";
        }
        String stringJson = "{\"result\":"+msg_str+", \"status\":"+status+", \"id\":"+id+"}";
        methodChannel_device.invokeMethod("userresult",stringJson,null);
    }

    /**
     * The status int is sent as is, not wrapped in JSON, on the searchfile channel.
     */
    public void sendFlutterMsgConnectStatus(int status){
        Log.i("java", "methodChannel connect status:" + status);
        methodChannel_searchfile.invokeMethod("status", status,null);
    }

    /**
     * msg_str is forwarded unchanged; no empty-string substitution or JSON wrapping is done here.
     */
    public void sendFlutterMsgGetRecordDays(String msg_str) {
        Log.i("java", "methodChannel get record days:" + msg_str);
        methodChannel_searchfile.invokeMethod("getRecordDays",msg_str,null);
    }

    /**
     * As with record days, the search result text is passed through untouched.
     */
    public void sendFlutterMsgSearchFile(String msg_str) {
        Log.i("java", "methodChannel file searchFile:" + msg_str);
        methodChannel_searchfile.invokeMethod("searchFile",msg_str,null);
    }

    /**
     * Sent without logging, as a bare int.
     */
    public void sendFlutterMsgPlayTime(int time) {
        methodChannel_searchfile.invokeMethod("playTime",time,null);
    }

    public void sendFlutterPlayTestMsgBox(String msg_str) {
        methodChannel_searchfile.invokeMethod("testMsgBox",msg_str,null);
    }

    /**
     * errorMsg is placed in quotes under the key path. For example, 2, 50 and "x" give {"state":2,
     * "percent":50, "path":"x"}.
     */
    public void sendFlutterDownloadState( int state,int percent,String errorMsg) {

        String stringJson = "{\"state\":"+state+", \"percent\":"+percent+", \"path\":\""+errorMsg+"\"}";
        methodChannel_downloadrecording.invokeMethod("downloadstate",stringJson,null);
    }

    /**
     * Only the call channel has a handler to clear; the outgoing channels stay usable for
     * invokeMethod.
     */
    void dispose() {
        methodChannel.setMethodCallHandler(null);
    }

    /**
     * Replies with whether any cookies existed before removal, not with the outcome of the removal
     * itself.
     */
    private static void clearCookies(MethodChannel.Result result) {
        final CookieManager cookieManager = CookieManager.getInstance();
        // Read before removal starts, because afterwards the store would report no cookies.
        final boolean hadCookies = cookieManager.hasCookies();
        // If API level 21 or higher, use removeAllCookies(ValueCallback<Boolean>)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The reply waits for this callback and ignores the Boolean it receives, replying with
            // the earlier hadCookies instead.
            cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {
                    result.success(hadCookies);
                }
            });
        } else {
            cookieManager.removeAllCookie();
            // Cookie removal is synchronous: call the result inline.
            result.success(hadCookies);
        }
    }
}
