/*
 * Receives decoded YUV frames with their size, and notice of live start.
 */
package com.caltalia.monitor.nativesdk.hixinsdk;

public interface HiXinSDKListen {

    void callbackYUVData(byte[] p_yuv, int p_width, int p_height);

    //直播开始
    void callbackPlayerStart();

}
