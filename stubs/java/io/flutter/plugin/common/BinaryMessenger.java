// Stand-in for Flutter's BinaryMessenger: this stand-in's own plain contract between MethodChannel and the engine.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets (or with null removes) the handler for Dart calls on the channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a method call to Dart on the channel. */
    void send(String channel, String method, Object arguments);
}
