// Stand-in for the HiXin SDK preferences helper: reads the named SharedPreferences.
package com.hichip.base;

import android.content.Context;

public class HiSharePreUtils {
    public static boolean getBoolean(String name, Context context, String key) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getBoolean(key, false);
    }
}
