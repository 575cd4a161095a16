/*
 * Process-wide singleton holding the state the plugin pieces share: the Flutter call object, the
 * native manager, the texture registry and entry, and the current video view. Display and frame
 * calls are forwarded to m_videoview and do nothing while it is null, so frames arriving before a
 * view is set are dropped. Init must run before anything relies on m_flutter_call or m_native_man.
 */
package com.caltalia.monitor;

import android.util.Log;

import com.caltalia.monitor.media.TextureBitmapRender;
import com.caltalia.monitor.nativesdk.NativeMan;
import com.caltalia.monitor.view.FlutterVideoView;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.view.TextureRegistry;

public class Task {
    private static Task singletonLazy = null;

    private Task(){}

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static Task getInstance() {
        if (singletonLazy == null)
            singletonLazy = new Task();
        return singletonLazy;
    }

    public void Init(BinaryMessenger messenger){
        m_flutter_call = new FlutterCall(messenger);
        m_native_man = new NativeMan();
    }
    public void Uninit(){
        // The field is set to null after dispose, so a second Uninit does nothing.
        if(m_flutter_call != null){
            m_flutter_call.dispose();
            m_flutter_call = null;
        }
    }

    /**
     * Passes the frame width and height to the current view before YuvDisplay frames are shown.
     */
    public void PrepareSize(int width, int height){
        if(m_videoview != null)
            m_videoview.PrepareSize(width, height);
    }

    public void YuvDisplay(byte[] data){
        if(m_videoview != null)
            m_videoview.YuvDisplay(data);
    }
    /**
     * Only m_videoview is checked here; its gl_render must already exist.
     */
    public void DisplayRestore(){
        if(m_videoview == null)
            return;
        m_videoview.gl_render.GLDisplayRestore();
    }
    public void DisplayMove(int x, int y){
        if(m_videoview == null)
            return;
        m_videoview.gl_render.GLDisplayMove(x, y);
    }
    public void DisplayScale(double scale, int x, int y){
        if(m_videoview == null)
            return;
        m_videoview.gl_render.GLDisplayScale(scale, x, y);
    }

    //flutter
    public FlutterCall m_flutter_call = null;

    public TextureRegistry m_textureregistry = null;
    public TextureRegistry.SurfaceTextureEntry m_texture = null;
    /**
     * Requires m_textureregistry, set in the plugin's onAttachedToEngine. The id is returned and
     * the entry is kept for DisposeTexture.
     */
    public long CreateTexture(){

        TextureRegistry.SurfaceTextureEntry texture = m_textureregistry.createSurfaceTexture();
        m_texture = texture;
        texture.surfaceTexture();
        Log.i("java", "CreateTexture return:" + texture.id());
        return texture.id();
    }
    public void DisposeTexture(){
        // Releasing and clearing the stored entry makes repeated calls harmless, and a later
        // CreateTexture stores a fresh entry.
        if(m_texture != null){
            m_texture.release();
            m_texture = null;
        }
    }
    public TextureBitmapRender m_texturergbrender = null;

    //monitor
    public NativeMan m_native_man = null;
    public String m_filepath_picture = null;
    public FlutterVideoView m_videoview = null;
    public FlutterVideoView m_videoviewbak = null;

}
