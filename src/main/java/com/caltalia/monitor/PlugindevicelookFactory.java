/*
 * Builds the native video views that Flutter embeds as platform views. Each create call makes a
 * FlutterVideoView from the factory's messenger and container view plus the per-view id and
 * arguments. It stores the view on Task.getInstance().m_videoview and returns that same object, so
 * Task holds whichever view was created last.
 */
package com.caltalia.monitor;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.caltalia.monitor.view.FlutterVideoView;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public final class PlugindevicelookFactory extends PlatformViewFactory {
    private final BinaryMessenger messenger;
    private final View containerView;


    PlugindevicelookFactory(BinaryMessenger messenger, View containerView) {
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
        this.containerView = containerView;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        // Creation arguments are decoded by StandardMessageCodec and must be a map or null. A null
        // map is passed on to the view unchanged.
        final Map<String, Object> params = (Map<String, Object>) args;

        Task.getInstance().m_videoview = new FlutterVideoView(context, messenger, viewId, params, containerView);
        //full
        if(params != null && params.containsKey("type")){
            Log.i("java", "FlutterVideoView new full");
        }else{
            //no full
            Log.i("java", "FlutterVideoView new not full");
        }

        return Task.getInstance().m_videoview;
    }
}
