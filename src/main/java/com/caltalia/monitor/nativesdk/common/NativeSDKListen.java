/*
 * Callbacks for the platform's replies: login, the affiliate tree, channel and shop lists, and
 * shop arming, alarm status and shop user queries and changes. Every callback except LoginCallBack
 * carries a based_id. The tree, channel, shop and alarm status replies pass one string, and the
 * others pass an int result with a message.
 */
package com.caltalia.monitor.nativesdk.common;

//对接平台接口
public interface NativeSDKListen {

    void LoginCallBack(int i_result,String sDescribe);               //登录回调
    void GetAffiliateTreeCallBack(String sAffiliateTree,int based_id);     //获取分级列表
    void GetChannelListCallBack(String sChannelList,int based_id); //获取设备通道
    void GetShopListCallBack(String sShopList,int based_id);       //获取商家列表
    void GetShopArmingCallBack(int result,String message, int based_id);               //获取设备状态回调
    void GetShopsAlarmStatusCallBack(String sShopAlarmStatusList,int based_id);//获取所有设备布防状态
    void GetShopArmingHistoryCallBack(int result,String message,int based_id);        //获取设备布防查询
    void GetShopUserListCallBack(int result,String message,int based_id);             //获取商家用户列表
    void GetShopUserAddCallBack(int result,String message,int based_id );             //增加商家用户
    void GetShopUserDelCallBack(int result,String message,int based_id);             //删除商家用户
}
