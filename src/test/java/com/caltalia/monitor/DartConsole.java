// The app's start command: starts MainActivity under Robolectric and plays the Dart side from standard input.
package com.caltalia.monitor;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Lines: "method {json}" calls plugins.flutter.io/call, "view {json}" shows a video view,
 * "wait ms" lets time pass, "detach" detaches the plugin. Messages to Dart are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class DartConsole {

    @Test
    public void run() throws Exception {
        // Robolectric log output goes to stderr, so stdout carries only replies, view notices and
        // messages to Dart.
        ShadowLog.stream = System.err;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FlutterEngine engine = activity.getFlutterEngine();
        DartExecutor dart = engine.getDartExecutor();
        // Every message the plugin sends to Dart is printed as channel, method and arguments.
        dart.setDartListener((channel, method, arguments) ->
                System.out.println(channel + " " + method + " " + arguments));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        int nextViewId = 0;
        String line;
        while ((line = in.readLine()) != null) {
            // Splits at the first run of whitespace: `playviewadjust {"type":3}` gives the command
            // and its JSON, and a bare `detach` gives an empty rest.
            String[] parts = line.trim().split("\\s+", 2);
            String cmd = parts[0];
            String rest = parts.length > 1 ? parts[1] : "";
            if (cmd.equals("wait")) {
                // Real time passes in 20 ms slices so that SDK threads can run, and the main
                // looper's clock moves by the same amount; "wait 50" sleeps 20, 20 and then 10.
                for (long left = Long.parseLong(rest); left > 0; left -= 20) {
                    long slice = Math.min(20, left);
                    Thread.sleep(slice);
                    shadowOf(Looper.getMainLooper()).idleFor(slice, TimeUnit.MILLISECONDS);
                }
            } else if (cmd.equals("detach")) {
                engine.getPlugins().removeAll();
            } else if (cmd.equals("view")) {
                // View ids count up from 0 for each run.
                int id = nextViewId++;
                View view = engine.getPlatformViewsController().getRegistry()
                        .getFactory("plugins.flutter.io/videoview").create(activity, id, toMap(rest)).getView();
                activity.addContentView(view, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // Idling first lets the view attach and lay out, so the surface is reported with
                // its real size.
                shadowOf(Looper.getMainLooper()).idle();
                shadowOf((SurfaceView) view).getFakeSurfaceHolder()
                        .emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
                System.out.println("view " + id + " shown");
            } else if (!cmd.isEmpty()) {
                // Any other non-empty line is a method call; its reply is printed by Reply, and
                // blank lines are skipped.
                dart.callFromDart("plugins.flutter.io/call", cmd, toMap(rest), new Reply(cmd));
            }
            // Idles after every line, so work posted to the main looper, including posted SDK
            // callbacks, is run and printed.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A JSON object as Flutter's codec delivers it (ints as Integer, decimals as Double); null when empty. */
    private static Map<String, Object> toMap(String json) throws Exception {
        // With no JSON, the method call carries null arguments.
        if (json.isEmpty()) {
            return null;
        }
        JSONObject object = new JSONObject(json);
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = object.get(key);
            // JSONObject.NULL is turned into a plain null, as a Dart null would arrive.
            map.put(key, value == JSONObject.NULL ? null : value);
        }
        return map;
    }

    /**
     * Prints every reply with the name of the method it answers, so replies can be matched to
     * commands.
     */
    private static class Reply implements MethodChannel.Result {
        private final String method;

        Reply(String method) {
            this.method = method;
        }

        @Override
        public void success(Object result) {
            System.out.println("reply " + method + ": " + result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            System.out.println("reply " + method + ": error " + errorCode + " " + errorMessage);
        }

        @Override
        public void notImplemented() {
            System.out.println("reply " + method + ": not implemented");
        }
    }
}
