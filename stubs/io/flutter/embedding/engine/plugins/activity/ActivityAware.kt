// Stand-in for Flutter's embedding (a host, served by no registry here): a plugin's ties to the
// host activity, with just the members that this project calls.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)

    fun onDetachedFromActivityForConfigChanges()

    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)

    fun onDetachedFromActivity()
}

/** The host activity, and the listeners that its results go to. */
class ActivityPluginBinding(val activity: Activity) {
    internal val activityResultListeners = ArrayList<PluginRegistry.ActivityResultListener>()

    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        activityResultListeners.add(listener)
    }
}
