// Stand-in for the HiXin SDK structures: the stand-in's own little-endian layouts, shared by
// the app (which builds requests and reads replies) and the stand-in HiCamera (the reverse).
package com.hichip.content;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;

public class HiChipDefines {

    static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    static ByteBuffer le(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * 8 bytes, local time in the default time zone: year (2 bytes), month 1-12, day, hour,
     * minute, second, day of week (Calendar.DAY_OF_WEEK, 1 is Sunday).
     */
    public static class STimeDay {
        private long m_ms;

        public STimeDay(byte[] data, int offset) {
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set((data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8, data[offset + 2] - 1,
                    data[offset + 3], data[offset + 4], data[offset + 5], data[offset + 6]);
            m_ms = c.getTimeInMillis();
        }

        /** Used by the stand-in camera for its recordings. */
        public STimeDay(long ms) {
            m_ms = ms;
        }

        public long getTimeInMillis2() {
            return m_ms;
        }

        /** Moves the time by the given hours. */
        public void resetData(int hours) {
            m_ms += hours * 3600000L;
        }

        public byte[] parseContent() {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(m_ms);
            int year = c.get(Calendar.YEAR);
            return new byte[] {(byte) year, (byte) (year >> 8), (byte) (c.get(Calendar.MONTH) + 1),
                    (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY),
                    (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND),
                    (byte) c.get(Calendar.DAY_OF_WEEK)};
        }
    }

    /** 24 bytes: sStartTime, sEndTime, 8 unused bytes. */
    public static class HI_P2P_FILE_INFO {
        public STimeDay sStartTime;
        public STimeDay sEndTime;

        public HI_P2P_FILE_INFO(byte[] data) {
            sStartTime = new STimeDay(data, 0);
            sEndTime = new STimeDay(data, 8);
        }

        public static int sizeof() {
            return 24;
        }
    }

    /** year (4), month (4), num (4: days in the month), day[num]: 1 when day i+1 has a recording. */
    public static class SD_FILEDAY {
        public int year;
        public int month;
        public int num;
        public byte[] day;

        public SD_FILEDAY(byte[] data) {
            ByteBuffer b = le(data);
            year = b.getInt();
            month = b.getInt();
            num = b.getInt();
            day = new byte[num];
            b.get(day);
        }
    }

    /** year (4), month (4). */
    public static class SD_YEARMONTH {
        public static byte[] parseContent(int year, int month) {
            return le(8).putInt(year).putInt(month).array();
        }
    }

    /** channel (4), start ms (8), end ms (8), type (1), flag (4). */
    public static class HI_P2P_S_PB_LIST_REQ {
        public static byte[] parseContent(int channel, long start, long end, byte type, int flag) {
            return le(25).putInt(channel).putLong(start).putLong(end).put(type).putInt(flag).array();
        }
    }

    /**
     * channel (4), command (2: 1 play, 2 stop, 3 pause), file start STimeDay (8, zeros when
     * start is null, as in live view before any playback).
     */
    public static class HI_P2P_S_PB_PLAY_REQ {
        public static byte[] parseContent(int channel, short command, byte[] start) {
            ByteBuffer b = le(14).putInt(channel).putShort(command);
            if (start != null)
                b.put(start, 0, 8);
            return b.array();
        }
    }

    /** channel (4), percent (4), file start STimeDay (8). */
    public static class HI_P2P_PB_SETPOS_REQ {
        public static byte[] parseContent(int channel, int percent, byte[] start) {
            return le(16).putInt(channel).putInt(percent).put(start, 0, 8).array();
        }
    }

    /** channel (4), ctrl (4: 1 up, 2 down, 3 left, 4 right, else stop), mode (4), speed (2), step (2). */
    public static class HI_P2P_S_PTZ_CTRL {
        public static byte[] parseContent(int channel, int ctrl, int mode, short speed, short step) {
            return le(16).putInt(channel).putInt(ctrl).putInt(mode).putShort(speed).putShort(step).array();
        }
    }

    /** channel (4), stream (4: 0 sub 320x180, 1 main 640x360). */
    public static class HI_P2P_RESOLUTION {
        public int u32Channel;
        public int u32Stream;

        public HI_P2P_RESOLUTION(byte[] data) {
            ByteBuffer b = le(data);
            u32Channel = b.getInt();
            u32Stream = b.getInt();
        }

        public static byte[] parseContent(int channel, int stream) {
            return le(8).putInt(channel).putInt(stream).array();
        }
    }

    /** minutes from GMT (4, not read), u32DstMode (4: 1 when daylight saving is in effect). */
    public static class HI_P2P_S_TIME_ZONE {
        public int u32DstMode;

        public HI_P2P_S_TIME_ZONE(byte[] data) {
            u32DstMode = le(data).getInt(4);
        }
    }

    /** Same layout as HI_P2P_S_TIME_ZONE. */
    public static class HI_P2P_S_TIME_ZONE_EXT extends HI_P2P_S_TIME_ZONE {
        public HI_P2P_S_TIME_ZONE_EXT(byte[] data) {
            super(data);
        }
    }
}
