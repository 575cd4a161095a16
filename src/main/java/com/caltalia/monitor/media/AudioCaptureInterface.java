/*
 * Callback for captured PCM: the bytes, their valid length, and elapsed milliseconds.
 */
package com.caltalia.monitor.media;

public interface AudioCaptureInterface{
    public void PcmCall(byte[] buffer, int buffer_len, int tm);
}
