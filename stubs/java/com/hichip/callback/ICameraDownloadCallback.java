// Stand-in for the HiXin SDK callback: recording downloads of a HiCamera.
package com.hichip.callback;

import com.hichip.control.HiCamera;

public interface ICameraDownloadCallback {
    /** Never called by the stand-in. */
    void callbackDownloadSnapData(HiCamera camera, int type, byte[] data, int len, int status);

    /** status 1 downloading (len = file size, allLen = bytes written), 2 finished, -1 failed. */
    void callbackDownloadState(HiCamera camera, int len, int allLen, int status, String path);
}
