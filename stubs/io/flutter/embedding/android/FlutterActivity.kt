// Stand-in for Flutter's embedding (a host, served by no registry here): the host activity and
// view, with just the members that this project calls.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

/**
 * Creates the engine, runs the app's GeneratedPluginRegistrant and attaches each plugin to the
 * engine and to this activity; hands activity results to the plugins' listeners; detaches them when
 * destroyed.
 */
open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set
    private var activityBinding: ActivityPluginBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine()
        Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
            .getMethod("registerWith", FlutterEngine::class.java)
            .invoke(null, engine)
        val binding = ActivityPluginBinding(this)
        for (plugin in engine.plugins) {
            plugin.onAttachedToEngine(engine.pluginBinding)
            (plugin as? ActivityAware)?.onAttachedToActivity(binding)
        }
        flutterEngine = engine
        activityBinding = binding
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        activityBinding?.activityResultListeners?.any { it.onActivityResult(requestCode, resultCode, data) }
    }

    override fun onDestroy() {
        flutterEngine?.let { engine ->
            for (plugin in engine.plugins) {
                (plugin as? ActivityAware)?.onDetachedFromActivity()
                plugin.onDetachedFromEngine(engine.pluginBinding)
            }
        }
        flutterEngine = null
        activityBinding = null
        super.onDestroy()
    }
}

/** The view that Flutter draws into. */
class FlutterView(context: Context) : FrameLayout(context)
