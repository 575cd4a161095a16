/*
 * Shows decoded I420 video on a GLSurfaceView and lets the picture be zoomed and panned. Producer
 * threads first set the frame size with update(width, height), then hand over each buffer with
 * update(data), which stamps it with that size, queues it and asks for a redraw. On the GL thread,
 * onDrawFrame takes only the newest queued frame, uploads its three planes into three one-channel
 * textures and draws a full-view quad through the matrix built from the current zoom and offset.
 * The queue, frame size, zoom, offset and matrix are all guarded by the renderer's own lock, while
 * the GL objects are touched only by the GL callbacks.
 */
package com.caltalia.monitor.media;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayDeque;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES 2.0 renderer of I420 frames (Y, then U, then V). Frames come from the SDKs' threads
 * and are queued; the GL thread draws the newest one through a YUV to RGB shader, transformed by
 * the current zoom and offset.
 */
public class MyGLRender implements GLSurfaceView.Renderer {
    /**
     * Each corner is placed through u_matrix, so zoom and pan move the whole quad while its
     * texture coordinates pass through unchanged.
     */
    static final String VERTEX_SHADER =
            "attribute vec4 a_position;\n" +
            "attribute vec2 a_texcoord;\n" +
            "uniform mat4 u_matrix;\n" +
            "varying vec2 v_texcoord;\n" +
            "void main() {\n" +
            "    gl_Position = u_matrix * a_position;\n" +
            "    v_texcoord = a_texcoord;\n" +
            "}\n";
    /**
     * Each plane texture stores one byte per texel, so the sample is read from the r channel; the
     * chroma samples are shifted by 0.5 so that they centre on zero before being mixed into RGB.
     */
    static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 v_texcoord;\n" +
            "uniform sampler2D s_y;\n" +
            "uniform sampler2D s_u;\n" +
            "uniform sampler2D s_v;\n" +
            "void main() {\n" +
            "    float y = texture2D(s_y, v_texcoord).r;\n" +
            "    float u = texture2D(s_u, v_texcoord).r - 0.5;\n" +
            "    float v = texture2D(s_v, v_texcoord).r - 0.5;\n" +
            "    gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n" +
            "}\n";
    //全屏四边形: x, y, u, v
    static final float[] QUAD = {
            -1f, -1f, 0f, 1f,
             1f, -1f, 1f, 1f,
            -1f,  1f, 0f, 0f,
             1f,  1f, 1f, 0f,
    };
    // Only the newest frames are kept while the GL thread has not drawn them.
    static final int MAX_QUEUE = 3;

    /**
     * Used to request a redraw and to read the view's pixel size when zoom and move gestures are
     * converted to device coordinates.
     */
    GLSurface m_view;
    /**
     * Guarded by this; update(data) keeps it at MAX_QUEUE entries or fewer, and onDrawFrame
     * empties it on every draw.
     */
    final ArrayDeque<Frame> m_queue = new ArrayDeque<Frame>();
    /**
     * Stays 0 until the first update(width, height), and is stamped onto every frame queued after
     * that call.
     */
    int m_width = 0;
    int m_height = 0;

    //缩放和平移，单位为归一化设备坐标
    float m_scale = 1f;
    /**
     * An offset of 2 moves the picture one full view width or height, because device coordinates
     * run from -1 to 1.
     */
    float m_offset_x = 0f;
    float m_offset_y = 0f;
    /**
     * Rebuilt under the lock by updateMatrix, and copied under the lock by onDrawFrame, so a draw
     * never sees a half-written matrix.
     */
    final float[] m_matrix = new float[16];

    int m_program;
    /**
     * Indices 0, 1 and 2 hold the Y, U and V planes, which match sampler units 0, 1 and 2 in
     * onDrawFrame.
     */
    int[] m_textures = new int[3];
    /**
     * Size of the texture storage now allocated; 0 means none, so onDrawFrame only clears the
     * view.
     */
    int m_tex_width = 0;
    int m_tex_height = 0;
    /**
     * A direct buffer in native byte order, which glVertexAttribPointer needs in order to read the
     * floats.
     */
    FloatBuffer m_quad;

    /**
     * Holds one whole I420 buffer, together with the size that was current when it was queued, so
     * a size change never reinterprets a buffer already in the queue.
     */
    static class Frame {
        byte[] data;
        int width;
        int height;
    }

    public MyGLRender(GLSurface view) {
        m_view = view;
        Matrix.setIdentityM(m_matrix, 0);
        // 16 floats of 4 bytes each give a 64-byte buffer.
        m_quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        m_quad.put(QUAD).position(0);
    }

    /**
     * Locked so that a frame being queued on another thread picks up both new dimensions together.
     */
    public synchronized void update(int width, int height) {
        if (width != m_width || height != m_height) {
            Log.i("java", "MyGLRender frame size w:" + width + " h:" + height);
            m_width = width;
            m_height = height;
        }
    }

    public void update(byte[] data) {
        synchronized (this) {
            Frame frame = new Frame();
            frame.data = data;
            frame.width = m_width;
            frame.height = m_height;
            m_queue.addLast(frame);
            // Dropping from the front keeps the newest frames; a fourth frame that arrives before
            // a draw evicts the oldest.
            while (m_queue.size() > MAX_QUEUE)
                m_queue.pollFirst();
        }
        // Called outside the lock, so the GL thread is never kept waiting for it.
        m_view.requestRender();
    }

    public synchronized void clearQueue() {
        m_queue.clear();
    }

    /**
     * Zooms the picture to scale times its whole size, keeping the point under the focal point
     * (in view pixels) where it is.
     */
    public void GLDisplayScale(double scale, int focalX, int focalY) {
        synchronized (this) {
            // Turns view pixels into device coordinates, with y flipped because pixel rows grow
            // downward; in a 400-pixel-wide view, focalX 100 gives 2*100/400-1 = -0.5.
            float x = 2f * focalX / m_view.getWidth() - 1f;
            float y = 1f - 2f * focalY / m_view.getHeight();
            float ratio = (float) scale / m_scale;
            // A picture point p appears at offset + scale*p; solving for the offset that keeps the
            // focus fixed gives this formula. Going from scale 1 to 2 with x = -1 and offset 0
            // gives -1 - (-1 - 0)*2 = 1, so the left edge stays at -1.
            m_offset_x = x - (x - m_offset_x) * ratio;
            m_offset_y = y - (y - m_offset_y) * ratio;
            m_scale = (float) scale;
            updateMatrix();
        }
        m_view.requestRender();
    }

    /**
     * Moves the picture by x and y view pixels.
     */
    public void GLDisplayMove(int x, int y) {
        synchronized (this) {
            // Half the view width in pixels adds 1 to the offset; y is subtracted because pixel y
            // points down while device y points up.
            m_offset_x += 2f * x / m_view.getWidth();
            m_offset_y -= 2f * y / m_view.getHeight();
            updateMatrix();
        }
        m_view.requestRender();
    }

    public void GLDisplayRestore() {
        synchronized (this) {
            m_scale = 1f;
            m_offset_x = 0f;
            m_offset_y = 0f;
            updateMatrix();
        }
        m_view.requestRender();
    }

    void updateMatrix() {
        Matrix.setIdentityM(m_matrix, 0);
        Matrix.translateM(m_matrix, 0, m_offset_x, m_offset_y, 0f);
        // Translating after setting identity and then scaling yields T*S, so vertices are scaled
        // first and then shifted by the offset.
        Matrix.scaleM(m_matrix, 0, m_scale, m_scale, 1f);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs for every new GL context, and the program and textures of an older context are not
        // valid in a new one, so they are created again here.
        m_program = GLES20.glCreateProgram();
        GLES20.glAttachShader(m_program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(m_program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(m_program);
        GLES20.glGenTextures(3, m_textures, 0);
        for (int i = 0; i < 3; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_textures[i]);
            // Linear filtering without mipmaps, together with clamp-to-edge wrapping, lets OpenGL
            // ES 2.0 sample textures whose sides are not powers of two.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        // Resetting the size forces the next frame to allocate fresh storage with glTexImage2D in
        // the new context.
        m_tex_width = 0;
        m_tex_height = 0;
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        Log.i("java", "MyGLRender onSurfaceCreated");
    }

    int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The viewport covers the whole surface, so the quad's -1..1 range fills the view at scale
        // 1.
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        Frame frame;
        float[] matrix = new float[16];
        synchronized (this) {
            // Takes the newest frame and discards the rest, so older frames that queued up between
            // draws are never uploaded.
            frame = m_queue.pollLast();
            m_queue.clear();
            System.arraycopy(m_matrix, 0, matrix, 0, 16);
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (frame != null) {
            loadFrame(frame);
        }
        // Until a frame has been loaded into this context, the view is only cleared to black.
        if (m_tex_width == 0)
            return;

        GLES20.glUseProgram(m_program);
        int position = GLES20.glGetAttribLocation(m_program, "a_position");
        int texcoord = GLES20.glGetAttribLocation(m_program, "a_texcoord");
        // Each vertex is 4 floats (16 bytes): position 0 starts the x,y pair and position 2 starts
        // the u,v pair, both with the same stride.
        m_quad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, m_quad);
        GLES20.glEnableVertexAttribArray(position);
        m_quad.position(2);
        GLES20.glVertexAttribPointer(texcoord, 2, GLES20.GL_FLOAT, false, 16, m_quad);
        GLES20.glEnableVertexAttribArray(texcoord);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(m_program, "u_matrix"), 1, false, matrix, 0);
        String[] samplers = {"s_y", "s_u", "s_v"};
        // Binds the Y, U and V textures to units 0, 1 and 2 and points each shader sampler at its
        // own unit.
        for (int i = 0; i < 3; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_textures[i]);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(m_program, samplers[i]), i);
        }
        // Four strip vertices draw the two triangles that make up the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    //Y、U、V三个平面分别载入三个纹理
    void loadFrame(Frame frame) {
        int w = frame.width;
        int h = frame.height;
        boolean resize = w != m_tex_width || h != m_tex_height;
        // Y takes w*h bytes and U and V take (w/2)*(h/2) each, so V begins at w*h*5/4; a 4x2 frame
        // has Y at 0 (8 bytes), U at 8 (2 bytes) and V at 10 (2 bytes), 12 bytes in total.
        int[] offsets = {0, w * h, w * h * 5 / 4};
        // Chroma rows are w/2 bytes wide and need not be a multiple of 4, so rows are unpacked
        // without padding.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        for (int i = 0; i < 3; i++) {
            int pw = i == 0 ? w : w / 2;
            int ph = i == 0 ? h : h / 2;
            // Slicing makes the plane's first byte index 0 of the buffer passed to GL.
            ByteBuffer plane = ByteBuffer.wrap(frame.data, offsets[i], pw * ph).slice();
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_textures[i]);
            // New storage is allocated only when the size changes; otherwise the existing texture
            // is overwritten in place.
            if (resize)
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, pw, ph, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane);
            else
                GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, pw, ph, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane);
        }
        m_tex_width = w;
        m_tex_height = h;
    }
}
