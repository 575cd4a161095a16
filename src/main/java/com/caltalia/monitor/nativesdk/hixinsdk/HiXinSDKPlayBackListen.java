/*
 * Receives the end of a playback file and the current playback Unix time.
 */
package com.caltalia.monitor.nativesdk.hixinsdk;

public interface HiXinSDKPlayBackListen {

    void FileEnd();
    void NotifyPlayUnixTime(int unixTime);

}
