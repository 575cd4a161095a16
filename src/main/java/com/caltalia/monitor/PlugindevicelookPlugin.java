/*
 * Registers the native video view factory under "plugins.flutter.io/videoview" and prepares the
 * shared Task singleton with the Flutter messenger and texture registry, by either the embedding
 * path or the legacy registrar path. Detaching from the engine tears down Task's Flutter channel
 * object.
 */
package com.caltalia.monitor;

import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

public class PlugindevicelookPlugin implements FlutterPlugin {

  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {
    BinaryMessenger messenger = binding.getBinaryMessenger();
    // The embedding path gives the factory a null view as its second argument.
    binding.getFlutterEngine().getPlatformViewsController().getRegistry()
           .registerViewFactory("plugins.flutter.io/videoview", new PlugindevicelookFactory(messenger, null));

    // Init builds a new FlutterCall and NativeMan, so attaching again replaces both; the texture
    // registry is stored afterwards for CreateTexture.
    Task.getInstance().Init(messenger);
    Task.getInstance().m_textureregistry = binding.getTextureRegistry();
    Log.i("java", "PlugindevicelookPlugin::onAttachedToEngine");
  }


  /**
   * Legacy registration passes registrar.view() where the embedding path passes null, and wires
   * Task from the registrar's messenger and textures as onAttachedToEngine does.
   */
  public static void registerWith(PluginRegistry.Registrar registrar) {
    registrar.platformViewRegistry()
             .registerViewFactory("plugins.flutter.io/videoview",
                     new PlugindevicelookFactory(registrar.messenger(), registrar.view()));
    Task.getInstance().Init(registrar.messenger());
    Task.getInstance().m_textureregistry = registrar.textures();
    Log.i("java", "PlugindevicelookPlugin::registerWith");
  }


  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    // Uninit disposes only the FlutterCall; the NativeMan, texture registry and video view
    // references stay set.
    Task.getInstance().Uninit();
    Log.i("java", "PlugindevicelookPlugin::onDetachedFromEngine");
  }
}
