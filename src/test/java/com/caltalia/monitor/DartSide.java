package com.caltalia.monitor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as a user does and plays the Dart side: calls on "plugins.flutter.io/call",
 * and every message sent to Dart kept as "channel method arguments".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DartSide {
    protected MainActivity activity;
    protected FlutterEngine engine;
    protected final List<String> messages = new CopyOnWriteArrayList<>();

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        engine = activity.getFlutterEngine();
        listen(engine.getDartExecutor());
    }

    @After
    public void closeCamera() {
        call("outcamera");
        pass(300);
    }

    protected void listen(DartExecutor dart) {
        dart.setDartListener((channel, method, arguments) ->
                messages.add(channel.substring(channel.lastIndexOf('/') + 1) + " " + method + " " + arguments));
    }

    /** Calls with key, value pairs; answers the reply, "not implemented" or "error ...". */
    protected Object call(String method, Object... keyValues) {
        return call(engine.getDartExecutor(), method, keyValues);
    }

    protected Object call(DartExecutor dart, String method, Object... keyValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2)
            args.put((String) keyValues[i], keyValues[i + 1]);
        final Object[] reply = {"no reply"};
        dart.callFromDart("plugins.flutter.io/call", method, args, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void error(String code, String message, Object details) {
                reply[0] = "error " + message;
            }

            @Override
            public void notImplemented() {
                reply[0] = "not implemented";
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return reply[0];
    }

    /** Lets real time pass for the SDKs' threads and runs what they post to the main looper. */
    protected void pass(long ms) {
        for (long left = ms; left > 0; left -= 20) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        }
    }

    /** Waits up to 10 s for a message to Dart starting with prefix, and takes it. */
    protected String await(String prefix) {
        for (int i = 0; i < 500; i++) {
            for (String message : messages) {
                if (message.startsWith(prefix)) {
                    messages.remove(message);
                    return message;
                }
            }
            pass(20);
        }
        fail("no message " + prefix + " in " + messages);
        return null;
    }

    /** What Flutter does when Dart shows the video view: create, attach, report the surface. */
    protected View showView() {
        View view = engine.getPlatformViewsController().getRegistry()
                .getFactory("plugins.flutter.io/videoview").create(activity, 1, null).getView();
        activity.addContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((SurfaceView) view).getFakeSurfaceHolder()
                .emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        return view;
    }

    /** The size of the newest frame queued in the video view's renderer, or null. */
    protected String newestFrame() throws Exception {
        Object renderer = Task.getInstance().m_videoview.gl_render;
        synchronized (renderer) {
            Object frame = ((Deque<?>) field(renderer, "m_queue")).peekLast();
            return frame == null ? null : field(frame, "width") + "x" + field(frame, "height");
        }
    }

    protected static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
