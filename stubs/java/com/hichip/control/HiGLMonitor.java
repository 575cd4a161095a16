// Stand-in for the HiXin SDK view: a plain object; frames go to the YUV listeners instead.
package com.hichip.control;

import android.content.Context;

public class HiGLMonitor {
    public HiGLMonitor(Context context) {
    }
}
