// Stand-in for the file Flutter's tool generates into an app to register its plugins.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        // This app uses no other plugins; its own plugin is added by MainActivity.
    }
}
