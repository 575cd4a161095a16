// Stand-in for the HiXin SDK callback: session states and command replies of a HiCamera.
package com.hichip.callback;

import com.hichip.control.HiCamera;

public interface ICameraIOSessionCallback {
    /** 0 disconnected, 3 wrong password, 4 logged in. */
    void receiveSessionState(HiCamera camera, int state);

    /** Reply to sendIOCtrl(cmd, ...); result 0 is success. */
    void receiveIOCtrlData(HiCamera camera, int cmd, byte[] data, int result);
}
