package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Names the app's plugins; the Flutter embedding runs it when it creates the engine.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new com.example.miniadsandroid.MiniAdsAndroidPlugin());
    }
}
