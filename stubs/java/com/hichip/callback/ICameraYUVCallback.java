// Stand-in for the HiXin SDK callback: decoded frames of a HiCamera.
package com.hichip.callback;

import com.hichip.control.HiCamera;

public interface ICameraYUVCallback {
    /** width*height*3/2 bytes: the Y plane, then V, then U. extra is always 0. */
    void callbackYUVData(HiCamera camera, byte[] yuv, int extra);
}
