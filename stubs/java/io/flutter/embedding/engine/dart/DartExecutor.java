// Stand-in for Flutter's DartExecutor: the engine's messenger; plays the Dart side for the console and tests.
package io.flutter.embedding.engine.dart;

import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    /** Receives every message the plugin sends to Dart. */
    public interface DartListener {
        void onMessage(String channel, String method, Object arguments);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private DartListener listener;

    public void setDartListener(DartListener l) {
        listener = l;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, String method, Object arguments) {
        if (listener != null) {
            listener.onMessage(channel, method, arguments);
        }
    }

    /** A call from Dart on the channel; an exception in the handler becomes an error reply. */
    public void callFromDart(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            Log.i("java", "DartExecutor " + method + " failed: " + e);
            reply.error("error", e.toString(), null);
        }
    }
}
