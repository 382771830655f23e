// Stand-in for the Flutter engine's messenger (the Flutter engine and the Dart side cannot run here).
// An in-process BinaryMessenger: the example and the tests play the Dart side through the
// *FromDart methods and setDartHandler. Values are plain Java objects, as Flutter's standard codec
// gives them. Calls from Dart reach the platform handler on the main thread, as in Flutter.
package io.flutter.plugin.common;

import android.os.Handler;
import android.os.Looper;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LocalMessenger implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    @Override
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result callback) {
        MethodChannel.MethodCallHandler dart = dartHandlers.get(channel);
        MethodChannel.Result reply = callback != null ? callback : NO_REPLY;
        if (dart == null) {
            reply.notImplemented();
        } else {
            dart.onMethodCall(new MethodCall(method, arguments), reply);
        }
    }

    /** Dart calls a method on a channel; the reply arrives through reply (notImplemented without a handler). */
    public void callFromDart(String channel, String method, Object arguments, MethodChannel.Result reply) {
        onMain(() -> {
            MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
            if (handler == null) {
                reply.notImplemented();
            } else {
                handler.onMethodCall(new MethodCall(method, arguments), reply);
            }
        });
    }

    /** Dart listens to an event channel; events arrive through sink. */
    public void listenFromDart(String channel, Object arguments, EventChannel.EventSink sink) {
        onMain(() -> {
            EventChannel.StreamHandler handler = streamHandlers.get(channel);
            if (handler == null) {
                sink.error("error", "No stream handler on " + channel, null);
            } else {
                handler.onListen(arguments, sink);
            }
        });
    }

    /** Dart cancels its listening on an event channel. */
    public void cancelFromDart(String channel, Object arguments) {
        onMain(() -> {
            EventChannel.StreamHandler handler = streamHandlers.get(channel);
            if (handler != null) {
                handler.onCancel(arguments);
            }
        });
    }

    /** Dart's handler of the calls the platform side makes on a channel (invokeMethod); null removes it. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            dartHandlers.remove(channel);
        } else {
            dartHandlers.put(channel, handler);
        }
    }

    private static void onMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    private static final MethodChannel.Result NO_REPLY = new MethodChannel.Result() {
        @Override
        public void success(Object result) {
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
        }

        @Override
        public void notImplemented() {
        }
    };
}
