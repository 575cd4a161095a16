// Stand-in for the HiXin SDK entry point: init always succeeds at once.
package com.hichip.sdk;

import android.content.Context;

public class HiChipSDK {
    public interface HiChipInitCallback {
        void onSuccess(int code, int code2);

        void onFali(int code, int code2);
    }

    public static void init(Context context, HiChipInitCallback callback) {
        callback.onSuccess(0, 0);
    }
}
