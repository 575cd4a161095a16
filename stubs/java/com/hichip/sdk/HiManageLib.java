// Stand-in for the HiXin SDK library loader: nothing to load.
package com.hichip.sdk;

public class HiManageLib {
}
