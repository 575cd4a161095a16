/*
 * Draws frames onto a Surface in software. The byte array is read as packed R, G, B triplets and
 * turned into opaque ARGB ints. These build a 176 by 144 bitmap that is drawn at the origin
 * through lockCanvas and unlockCanvasAndPost.
 */
package com.caltalia.monitor.media;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.Surface;

public class TextureBitmapRender {
    Surface m_surface;
    public TextureBitmapRender(Surface surface){
        m_surface = surface;
    }

    public void YuvDisplay(byte[] data){

        int[] rgb = convertByteToColor(data);
        if (null == rgb) {
            return;
        }
        Log.i("java", "TextureBitmapRender::YuvDisplay m_surface status:" + (m_surface != null && m_surface.isValid()) );
        Bitmap bmp = null;
        // The bitmap needs 176 × 144 = 25344 colors, so data must hold at least 76032 bytes.
        bmp = Bitmap.createBitmap(rgb, 0, 176, 176, 144, Bitmap.Config.ARGB_8888);
        // Without a valid surface the converted bitmap is built and then not drawn.
        if(m_surface != null && m_surface.isValid()){
            Canvas c = m_surface.lockCanvas(null);
            c.drawBitmap(bmp, 0, 0, new Paint());
            m_surface.unlockCanvasAndPost(c);
        }
    }
    /**
     * byte转颜色
     */
    public static int[] convertByteToColor(byte[] buf) {
        int size = buf.length;
        if (size == 0) {
            return null;
        }

        boolean arg = false;
        if (size % 3 != 0) {
            arg = true;
        }

        // 一般RGB字符串长度应该是3的倍数，，不排除有特殊情况，多余的RGB当做一组
        int group = size / 3 + (arg ? 1 : 0);
        int[] result = new int[group];

        int red = 0;
        int green = 0;
        int blue = 0;

        int temp = 0;

        // 将RGB的三个数值转换成一个数值
        for (int i = 0; i < group - 1; i++) {
            red = convertByteToInt(buf[i * 3]) << 16; //R
            green = convertByteToInt(buf[i * 3 + 1]) << 8;//G
            blue = convertByteToInt(buf[i * 3 + 2]);//B

            temp = 0xff000000 | red | green | blue;
            result[i] = temp;
        }

        if (arg) {
            // A partial last group becomes opaque black and its leftover bytes are ignored; with 7
            // bytes, byte 6 is dropped.
            result[group - 1] = 0xFF000000;
        } else {
            red = convertByteToInt(buf[(group - 1) * 3]) << 16;//计算方法和前面一致
            green = convertByteToInt(buf[(group - 1) * 3 + 1]) << 8;
            blue = convertByteToInt(buf[(group - 1) * 3 + 2]);

            temp = 0xff000000 | red | green | blue;
            result[group - 1] = temp;
        }
        return result;
    }
    /**
     * byte转无符号int（0~255）
     */
    public static int convertByteToInt(byte buf) {
        int high = 0;
        int low = 0;
        // The byte is sign-extended to an int, but masking keeps only the low eight bits. For byte
        // -1, high is 0xF0 >> 4 = 15, times 16 = 240, and low is 15, so the result is 255.
        high = buf & 0xf0;
        high >>= 4;
        high = high * 16;// 16进制，进一位

        low = buf & 0x0f;

        return high + low;
    }
}
