/*
 * Checks MyGLRender's view transform, its frame queue and byte-to-color conversion on a render
 * taken from a FlutterVideoView laid out at 200x100 pixels. map() applies the current m_matrix to
 * a point so that the tests can check where normalized device coordinates land after a zoom or a
 * move.
 */
package com.caltalia.monitor.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.Matrix;

import com.caltalia.monitor.view.FlutterVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RenderRulesTest {
    final MyGLRender render;

    {
        // Laying out at 200x100 gives the render the size that converts pixel arguments into NDC.
        FlutterVideoView video = new FlutterVideoView(RuntimeEnvironment.getApplication(), null, 0, null, null);
        video.getView().layout(0, 0, 200, 100);
        render = video.gl_render;
    }

    /**
     * Multiplies (x, y, 0, 1) by m_matrix and keeps the resulting x and y.
     */
    float[] map(float x, float y) {
        float[] out = new float[4];
        Matrix.multiplyMV(out, 0, render.m_matrix, 0, new float[] {x, y, 0, 1}, 0);
        return new float[] {out[0], out[1]};
    }

    @Test
    public void zoomKeepsTheFocalPointAndMoveAndRestoreShift() {
        // x = 150 / 100 - 1 = 0.5 and y = 1 - 25 / 50 = 0.5, with y flipped because pixel y grows
        // downward.
        render.GLDisplayScale(2.0, 150, 25); // NDC (0.5, 0.5)
        assertArrayEquals(new float[] {0.5f, 0.5f}, map(0.5f, 0.5f), 1e-5f);
        // A scale of 2 about 0.5 sends 0 to 0.5 + 2 * (0 - 0.5) = -0.5 on each axis.
        assertArrayEquals(new float[] {-0.5f, -0.5f}, map(0, 0), 1e-5f);
        float[] zoomed = render.m_matrix.clone();
        // The same scale again leaves the matrix unchanged, so the scale is not compounded.
        render.GLDisplayScale(2.0, 150, 25);
        assertArrayEquals(zoomed, render.m_matrix, 1e-6f);

        float[] before = map(0, 0);
        // 20 px is 20 / 100 = 0.2 in x. 10 px is 10 / 50 = 0.2 in y, applied downward as -0.2.
        render.GLDisplayMove(20, 10);
        assertArrayEquals(new float[] {before[0] + 0.2f, before[1] - 0.2f}, map(0, 0), 1e-5f);

        render.GLDisplayRestore();
        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);
        // Restore gives back the exact identity; the tolerance is 0.
        assertArrayEquals(identity, render.m_matrix, 0f);
    }

    @Test
    public void framesKeepTheirSizeAndOnlyTheNewestStay() {
        // Frame i is 4(i+1) by 2(i+1) with 12(i+1)^2 bytes, the w*h*3/2 size of 4:2:0 data, and
        // each size is set just before its data.
        byte[][] frames = new byte[MyGLRender.MAX_QUEUE + 1][];
        for (int i = 0; i < frames.length; i++) {
            render.update(4 * (i + 1), 2 * (i + 1));
            render.update(frames[i] = new byte[12 * (i + 1) * (i + 1)]);
        }
        assertEquals(MyGLRender.MAX_QUEUE, render.m_queue.size());
        // One frame more than MAX_QUEUE drops the oldest, so frames[1] is first.
        assertSame(frames[1], render.m_queue.peekFirst().data);
        MyGLRender.Frame last = render.m_queue.peekLast();
        assertSame(frames[frames.length - 1], last.data);
        // The last frame keeps the size given by the update(int, int) that came before its data.
        assertEquals(4 * frames.length, last.width);
        assertEquals(2 * frames.length, last.height);
        render.clearQueue();
        assertTrue(render.m_queue.isEmpty());
    }

    @Test
    public void bytesBecomeOpaqueColors() {
        // Each group of three bytes becomes one opaque 0xFF color with its R, G and B: (200, 0,
        // 255) gives 0xFFC800FF and (1, 128, 2) gives 0xFF018002.
        assertArrayEquals(new int[] {0xFFC800FF, 0xFF018002},
                TextureBitmapRender.convertByteToColor(new byte[] {(byte) 200, 0, (byte) 255, 1, (byte) 128, 2}));
        // With four bytes the result still has two colors, but the second stays 0xFF000000, so the
        // trailing byte adds nothing.
        assertArrayEquals(new int[] {0xFFC800FF, 0xFF000000},
                TextureBitmapRender.convertByteToColor(new byte[] {(byte) 200, 0, (byte) 255, 9}));
        assertNull(TextureBitmapRender.convertByteToColor(new byte[0]));
    }
}
