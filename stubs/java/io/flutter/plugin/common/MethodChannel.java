// Stand-in for Flutter's MethodChannel: a named channel of method calls to and from Dart.
package io.flutter.plugin.common;

import android.os.Looper;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    /** Like the engine, only allowed on the main thread. */
    public void invokeMethod(String method, Object arguments, Result callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("invokeMethod " + name + " " + method
                    + " must run on the main thread, not " + Thread.currentThread().getName());
        }
        messenger.send(name, method, arguments);
        // The callback gets success(null) at once here, while Flutter's passes Dart's actual reply
        // later.
        if (callback != null) {
            callback.success(null);
        }
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
