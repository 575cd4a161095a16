/*
 * Shows decoded video inside Flutter by wrapping a GLSurface and its MyGLRender as a platform
 * view. The constructor builds the surface and renderer, then registers a surface callback that
 * raises or clears a ready flag and resumes or pauses the GL thread. onAttachedToWindow and
 * onDetachedFromWindow toggle a working flag under the object lock and clear the renderer's queue.
 * PrepareSize and YuvDisplay pass a size or frame bytes to the renderer only while attached, and
 * YuvDisplay also drops frames while the surface is not ready.
 */
package com.caltalia.monitor.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

import com.caltalia.monitor.media.GLSurface;
import com.caltalia.monitor.media.MyGLRender;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

public class FlutterVideoView implements PlatformView {
    private GLSurface m_video_view = null;
    public MyGLRender gl_render = null;
    private boolean m_isworking = false;
    /**
     * volatile because the surface callbacks write it and YuvDisplay reads it outside the lock.
     */
    private volatile boolean m_isready = false;

    public Context m_context;

    public FlutterVideoView(Context context, BinaryMessenger messenger, int id, Map<String, Object> params, View containerView) {
        m_context = context;
        m_video_view = new GLSurface(context,this);
        m_video_view.setRenderer((gl_render = new MyGLRender(m_video_view)));
        // In this mode the GL thread draws only when a render is requested, not continuously.
        m_video_view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        m_video_view.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                Log.i("java", "[surface]surfaceCreated");
            }
            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
                Log.i("java", "[surface]m_video_view surfaceChanged w:"+i1+" h:"+i2);

                // The ready flag is raised here, once the surface has a size, rather than in
                // surfaceCreated.
                m_isready = true;
                m_video_view.onResume();
            }
            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                Log.i("java", "[surface]surfaceDestroyed");
                // Clearing the flag before pausing makes YuvDisplay stop handing over frames
                // before the GL thread stops.
                m_isready = false;
                m_video_view.onPause();
            }
        });
    }


    @Override
    public View getView() {
        return m_video_view;
    }

    @Override
    public void dispose() {
    }

    public void onAttachedToWindow() {
        Log.i("java", "[surface]onAttachedToWindow");
        // The same lock guards PrepareSize and YuvDisplay, so an update can never run between the
        // flag change and the queue clear.
        synchronized (this) {
            m_isworking = true;
            gl_render.clearQueue();
        }
    }

    public void onDetachedFromWindow() {
        Log.i("java", "[surface]onDetachedFromWindow");

        synchronized (this) {
            m_isworking = false;
            gl_render.clearQueue();
        }
    }

    //调用该函数的前提是m_video_view.getHolder().addCallback注册并实现后再调用
    public void PrepareSize(int width, int height){
        synchronized (this) {
            if (gl_render != null && m_isworking) {
                gl_render.update(width,height);
            }
        }
    }
    public void YuvDisplay(byte[] data) {
        // This unlocked check drops frames cheaply while no surface exists; the working flag is
        // still checked under the lock.
        if(!m_isready) {
            return;
        }
        synchronized (this) {
            if (gl_render != null && m_isworking) {
                gl_render.update(data);
            }
        }
    }

}
