/*
 * Starts the Flutter activity, registering the generated plugins and then a PlugindevicelookPlugin
 * on the same engine.
 */
package com.caltalia.monitor;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class MainActivity extends FlutterActivity {
  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    GeneratedPluginRegistrant.registerWith(flutterEngine);
    flutterEngine.getPlugins().add(new PlugindevicelookPlugin());
  }
}
