// Stand-in for Flutter's legacy PluginRegistry: only the Registrar handed to registerWith.
package io.flutter.plugin.common;

import android.view.View;

import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

public interface PluginRegistry {
    interface Registrar {
        PlatformViewRegistry platformViewRegistry();

        BinaryMessenger messenger();

        View view();

        TextureRegistry textures();
    }
}
