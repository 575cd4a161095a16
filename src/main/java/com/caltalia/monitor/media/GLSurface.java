/*
 * A GLSurfaceView that requests an OpenGL ES 2.0 context and reports its window attach and detach
 * events to the owning FlutterVideoView before the base class handles them.
 */
package com.caltalia.monitor.media;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import com.caltalia.monitor.view.FlutterVideoView;

public class GLSurface extends GLSurfaceView{
    static final String TAG = "java";

    FlutterVideoView m_videoview;
    public GLSurface(Context context , FlutterVideoView videoview) {
        super(context);
        // Set in the constructor so it comes before any setRenderer call, as GLSurfaceView
        // requires.
        setEGLContextClientVersion(2);
        m_videoview = videoview;
    }
    /**
     * Leaves m_videoview null; the attach and detach overrides call into it, so those need the
     * two-argument constructor.
     */
    public GLSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
    }

    @Override
    protected void onAttachedToWindow() {
        Log.i(TAG, "surface onAttachedToWindow()");
        m_videoview.onAttachedToWindow();
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.i(TAG, "surface onDetachedFromWindow()");
        m_videoview.onDetachedFromWindow();
        super.onDetachedFromWindow();
    }

}
