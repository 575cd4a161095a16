// Stand-in for the HiXin SDK callback: play state and play position of a HiCamera.
package com.hichip.callback;

import com.hichip.control.HiCamera;

public interface ICameraPlayStateCallback {
    /** state 0 started (with the frame size), 1 end of the recording. */
    void callbackState(HiCamera camera, int state, int width, int height);

    /** Playback position: milliseconds from the start of the recording. */
    void callbackPlayUTC(HiCamera camera, int utc);
}
