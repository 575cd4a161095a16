/*
 * Implements the native player listener for tests: callbacks that carry file lists, download
 * states or record days are appended in arrival order to the public calls list, and the frame,
 * audio, status and time callbacks do nothing.
 */
package com.caltalia.monitor.nativesdk;

import com.caltalia.monitor.nativesdk.common.NativePlayerListen;

import java.util.ArrayList;
import java.util.List;

/** A player listener that keeps the file lists, download states and record days it gets. */
public class PlayerCalls implements NativePlayerListen {
    /**
     * Tests read this list directly, including its size and its last entry.
     */
    public final List<String> calls = new ArrayList<>();

    public void ConnectCameraStatus(int s) {}
    public void RealDataCallBack(String id, byte[] d, int w, int h) {}
    public void RealDataCallBackYuv(String id, byte[] d, int w, int h) {}
    public void SpeakDataCallBack(String id, byte[] d) {}
    public void FindFileCallBack(String id, String f) { calls.add(f); }
    /**
     * Stored as "state:len"; HiXinRulesTest expects the len value to be the percent, e.g. "1:75".
     */
    public void DowdloadState(String id, int s, int len, String p) { calls.add(s + ":" + len); }
    public void PlayUnixTimeCallBack(String id, int t) {}
    public void GetRecordDaysCallBack(String id, String r) { calls.add(r); }
}
