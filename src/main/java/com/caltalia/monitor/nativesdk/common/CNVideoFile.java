/*
 * Holds the start and end time of one recorded video file.
 */
package com.caltalia.monitor.nativesdk.common;

//录像文件数据结构
public class CNVideoFile {
    public long m_start_time;
    public long m_end_time;
}
