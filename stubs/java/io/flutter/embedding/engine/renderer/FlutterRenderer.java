// Stand-in for Flutter's FlutterRenderer: hands out SurfaceTexture entries with increasing ids.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;

import io.flutter.view.TextureRegistry;

public class FlutterRenderer implements TextureRegistry {
    private long nextId = 0;

    @Override
    public SurfaceTextureEntry createSurfaceTexture() {
        final long id = nextId++;
        // Robolectric's SurfaceTexture has no native state, so isReleased() is tracked here.
        final SurfaceTexture texture = new SurfaceTexture(false) {
            private boolean released = false;

            @Override
            public void release() {
                super.release();
                released = true;
            }

            @Override
            public boolean isReleased() {
                return released;
            }
        };
        return new SurfaceTextureEntry() {
            @Override
            public long id() {
                return id;
            }

            @Override
            public SurfaceTexture surfaceTexture() {
                return texture;
            }

            // Only releases the texture; Flutter's entry also unregisters it from the engine.
            @Override
            public void release() {
                texture.release();
            }
        };
    }
}
