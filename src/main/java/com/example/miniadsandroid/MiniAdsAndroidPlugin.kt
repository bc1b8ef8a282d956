/*
 * Bridges a Flutter method channel to a native full-screen interstitial activity. A
 * "showInterstitial" call launches MiniAdsActivity for a result and parks the channel Result in
 * pendingResult until onActivityResult completes it with a map describing how the screen ended.
 * The activity reference is kept current by the ActivityAware callbacks, so launches are refused
 * while no activity is attached. A "close" call asks a running MiniAdsActivity instance to finish
 * itself.
 */
package com.example.miniadsandroid

import android.app.Activity
import android.content.Intent

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

class MiniAdsAndroidPlugin : FlutterPlugin, MethodCallHandler, ActivityAware,
    PluginRegistry.ActivityResultListener {
  private lateinit var channel: MethodChannel
  private var activity: Activity? = null

  /**
   * Holds the reply for the one interstitial in flight; non-null means busy, and it is cleared
   * before answering so each Result is answered once.
   */
  private var pendingResult: Result? = null
  /**
   * Request code that lets onActivityResult pick out replies to this plugin's launch from other
   * activity results.
   */
  private val REQ_INTERSTITIAL = 9001

  // === TAG & toggle ===
  companion object {
    private const val isDebug = false          // ← set ke false di produksi untuk mematikan Log.* plugin
    private const val TAG = "MiniAds"
  }
  /**
   * Logs only when isDebug is true; because that flag is a compile-time constant, calls are
   * otherwise no-ops.
   */
  private fun flog(msg: String) { if (isDebug) android.util.Log.d(TAG, msg) }

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(binding.binaryMessenger, "mini_ads_android/methods")
    channel.setMethodCallHandler(this)
    flog("Plugin → onAttachedToEngine()")
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    flog("Plugin → onDetachedFromEngine()")
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
    // This registration is what routes the interstitial's finish back to onActivityResult.
    binding.addActivityResultListener(this) // ← WAJIB
    flog("Plugin → onAttachedToActivity()")
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = binding.activity
    binding.addActivityResultListener(this) // ← WAJIB
    flog("Plugin → onReattachedToActivityForConfigChanges()")
  }

  override fun onDetachedFromActivityForConfigChanges() {
    activity = null
    flog("Plugin → onDetachedFromActivityForConfigChanges()")
  }

  override fun onDetachedFromActivity() {
    activity = null
    flog("Plugin → onDetachedFromActivity()")
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "showInterstitial" -> {
        // Hindari dobel panggilan
        if (pendingResult != null) {
          result.error("busy", "Interstitial already running", null); return
        }
        val act = activity ?: run { result.error("no_activity", "No foreground activity", null); return }

        // Missing arguments fall back to defaults: a blank page, immersive mode on, no user-agent
        // suffix and a countdown of 0 seconds.
        val url = call.argument<String>("url") ?: "about:blank"
        val immersive = call.argument<Boolean>("immersive") ?: true
        val uaSuffix = call.argument<String>("uaSuffix")
        val seconds = call.argument<Int>("countdownSeconds") ?: 0
        flog("Plugin → showInterstitial(url=$url, seconds=$seconds)")

        // Stored before launching so that the busy check rejects a second call made while the
        // interstitial is open.
        pendingResult = result
        val i = Intent(act, MiniAdsActivity::class.java).apply {
          putExtra("url", url)
          putExtra("immersive", immersive)
          putExtra("uaSuffix", uaSuffix)
          putExtra("countdownSeconds", seconds)
        }
        // Launching for a result is required, since a plain start never reaches onActivityResult,
        // which would leave pendingResult set and block every later call.
        act.startActivityForResult(i, REQ_INTERSTITIAL) // ← bukan startActivity biasa
      }
      "close" -> {
        // Closes as the ✕ tap does, on the UI thread; replies success even when no instance is open.
        MiniAdsActivity.instance?.let { inst -> inst.runOnUiThread { inst.finishByUser() } }
        result.success(null)
      }
      else -> result.notImplemented()
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    if (requestCode != REQ_INTERSTITIAL) return false
    // A result with no waiting caller is still claimed by returning true, so no other listener
    // handles it.
    val pr = pendingResult ?: return true
    pendingResult = null
    val map = HashMap<String, Any?>()
    // RESULT_OK becomes {type: closed}; any other code, such as RESULT_CANCELED, becomes {type:
    // error, code, desc}, with code null when no data Intent came back, -1 when the extra is
    // absent, and desc defaulting to "unknown".
    if (resultCode == Activity.RESULT_OK) {
      map["type"] = "closed"
    } else {
      map["type"] = "error"
      map["code"] = data?.getIntExtra("code", -1)
      map["desc"] = data?.getStringExtra("desc") ?: "unknown"
    }
    flog("Plugin ← onActivityResult(resultCode=$resultCode) → $map")
    pr.success(map)
    return true
  }
}
