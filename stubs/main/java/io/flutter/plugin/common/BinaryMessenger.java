// Stand-in for the Flutter embedding's io.flutter.plugin.common.BinaryMessenger (the Flutter engine
// cannot run here). Written from this project's callers only. Messages stay in-process and carry plain
// Java values (Map, List, String, Integer, Double, Boolean, byte[]) as Flutter's standard codec would
// give them, so no encoding happens.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets (or clears with null) the platform side's handler of method calls on a channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sets (or clears with null) the platform side's stream handler of an event channel. */
    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** Sends a method call from the platform side to Dart; callback may be null. */
    void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result callback);
}
