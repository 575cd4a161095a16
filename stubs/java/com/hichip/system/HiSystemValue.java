// Stand-in for the HiXin SDK settings: a plain flag.
package com.hichip.system;

public class HiSystemValue {
    public static boolean DEBUG_MODE = false;
}
