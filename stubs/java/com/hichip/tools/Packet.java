// Stand-in for the HiXin SDK byte helper.
package com.hichip.tools;

public class Packet {
    /** Low byte first. */
    public static byte[] shortToByteArray_Little(short value) {
        return new byte[] {(byte) value, (byte) (value >> 8)};
    }
}
