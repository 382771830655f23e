// Stand-in for the Flutter embedding's io.flutter.embedding.engine.FlutterEngine (the Flutter engine
// cannot run here). Written from this project's callers only: no Dart VM runs; the "Dart executor" is
// the in-process LocalMessenger through which the example and the tests play the Dart side.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.common.LocalMessenger;

public class FlutterEngine {
    private final LocalMessenger dartExecutor = new LocalMessenger();
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        plugins = new PluginRegistry(
                new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), this, dartExecutor));
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public LocalMessenger getDartExecutor() {
        return dartExecutor;
    }

    /** Detaches every plugin. */
    public void destroy() {
        plugins.removeAll();
    }
}
