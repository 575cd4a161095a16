/*
 * Checks the plugin end to end as Dart sees it, using the app that DartSide starts fresh for each
 * test. Each test drives the call channel and checks the replies and the messages sent back to
 * Dart: the plugin and view registration, the second registration path, creating and disposing a
 * texture, refreshing the camera page, detaching, and finally queuing a frame and following the
 * zoom matrix through scale, move and restore.
 */
package com.caltalia.monitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.opengl.Matrix;
import android.view.View;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

import org.junit.Test;

public class AppTest extends DartSide {

    @Test
    public void startRegistersThePluginAndAnswers() {
        assertNotNull(engine.getPlatformViewsController().getRegistry().getFactory("plugins.flutter.io/videoview"));
        assertEquals("v2.0", call("getPlatformVersion"));
        assertEquals(35, call("getAndroidSdkVersion"));
        assertEquals("not implemented", call("nosuchmethod"));
    }

    @Test
    public void registerWithSetsUpTheCallChannelAndTextures() {
        // A second engine is used to exercise the older Registrar path; a null view is enough for
        // registration.
        final FlutterEngine other = new FlutterEngine(activity);
        PlugindevicelookPlugin.registerWith(new PluginRegistry.Registrar() {
            @Override
            public PlatformViewRegistry platformViewRegistry() {
                return other.getPlatformViewsController().getRegistry();
            }

            @Override
            public BinaryMessenger messenger() {
                return other.getDartExecutor();
            }

            @Override
            public View view() {
                return null;
            }

            @Override
            public TextureRegistry textures() {
                return other.getRenderer();
            }
        });
        assertNotNull(other.getPlatformViewsController().getRegistry().getFactory("plugins.flutter.io/videoview"));
        assertEquals("v2.0", call(other.getDartExecutor(), "getPlatformVersion"));
        // On a fresh engine the first texture created gets id 0, which comes back as a long.
        assertEquals(0L, call(other.getDartExecutor(), "createtexture"));
    }

    @Test
    public void disposetextureReleasesTheCreatedTexture() {
        Object id = call("createtexture");
        SurfaceTexture texture = Task.getInstance().m_texture.surfaceTexture();
        assertEquals(Task.getInstance().m_texture.id(), id);
        // The same SurfaceTexture object must go from live to released, which shows that
        // disposetexture frees the one createtexture made.
        assertFalse(texture.isReleased());
        assertEquals(0, call("disposetexture"));
        assertTrue(texture.isReleased());
    }

    @Test
    public void refreshcamerapageRepliesThenTellsTheCameraPage() {
        assertEquals(0, call("refreshcamerapage"));
        // DartSide keeps only the part of the channel name after the last '/', which is why the
        // message starts with "camera".
        assertEquals("camera refreshcamerapage null", await("camera refreshcamerapage"));
    }

    @Test
    public void playerwndsizeAndScreenfullexitAnswerZero() {
        assertEquals(0, call("playerwndsize", "width", 640, "height", 360, "isfull", true));
        assertEquals(0, call("screenfullexit"));
    }

    @Test
    public void detachStopsAnsweringCalls() {
        // After removeAll the channel has no handler, so even a known method answers "not
        // implemented".
        engine.getPlugins().removeAll();
        assertEquals("not implemented", call("getPlatformVersion"));
    }

    @Test
    public void videoViewTakesFramesAndPlayviewadjustScalesMovesAndRestores() throws Exception {
        View view = showView();
        // A 4x2 I420 frame needs 8 Y bytes plus 2 U and 2 V bytes, 12 in total.
        Task.getInstance().PrepareSize(4, 2);
        Task.getInstance().YuvDisplay(new byte[12]);
        assertEquals("4x2", newestFrame());

        // This is the renderer's own array, which updateMatrix rewrites in place, so later
        // assertions see each change.
        float[] matrix = (float[]) field(Task.getInstance().m_videoview.gl_render, "m_matrix");
        // Focal pixel (0,0) maps to the top-left device corner (-1,1), which must stay fixed while
        // the scale becomes 2.
        assertEquals(0, call("playviewadjust", "type", 1, "scale", 2.0, "focal_x", 0, "focal_y", 0));
        float[] corner = new float[4];
        Matrix.multiplyMV(corner, 0, matrix, 0, new float[] {-1, 1, 0, 1}, 0);
        assertArrayEquals(new float[] {-1, 1, 0, 1}, corner, 1e-5f);
        assertEquals(2, matrix[0], 1e-5);

        assertEquals(0, call("playviewadjust", "type", 2, "move_x", view.getWidth() / 2, "move_y", 0));
        // Half the view width adds 1 to the x offset of 1 left by the zoom; column-major element
        // 12 holds the x translation.
        assertEquals(2, matrix[12], 1e-5);
        assertEquals(0, call("playviewadjust", "type", 3));
        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);
        assertArrayEquals(identity, matrix, 0);
    }
}
