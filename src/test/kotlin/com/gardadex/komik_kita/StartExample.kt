/*
 * A runnable walkthrough that sets up MainActivity, sends showInterstitial and close over the
 * plugin channel as Dart would, and prints each answer and what the ad screen shows. The system
 * properties url, uaSuffix and countdownSeconds replace the defaults. Robolectric does not launch
 * started activities, so each MiniAdsActivity is built by hand from the recorded intent. Its
 * result is then handed back with receiveResult, which answers the pending call.
 */
package com.gardadex.komik_kita

import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.example.miniadsandroid.MiniAdsActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start example, left out of the test run: Android starts MainActivity, and this plays the Dart
 * side (showInterstitial, then close) and Android's part around the
 * ad screen.
 *
 *     mvn -q test -Dtest=StartExample -Durl=https://example.com -DuaSuffix=" KomikKita/1" -DcountdownSeconds=3
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = object : MethodChannel.Result {
            override fun success(result: Any?) = println("Dart received: $result")
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                println("Dart received error $errorCode: $errorMessage")
            override fun notImplemented() = println("Dart received: not implemented")
        }
        // Integer.getInteger reads the system property and falls back to 5 when it is unset or not
        // an integer.
        val seconds = Integer.getInteger("countdownSeconds", 5)
        val arguments = mapOf("url" to System.getProperty("url", "https://example.com/"),
            "uaSuffix" to System.getProperty("uaSuffix", " KomikKita/1.0"), "countdownSeconds" to seconds)
        // Every invoke sends the same arguments map, close included.
        fun invoke(method: String) = main.flutterEngine!!.dartExecutor
            .send("mini_ads_android/methods", MethodCall(method, arguments), dart)
        invoke("showInterstitial")

        val started = shadowOf(main).nextStartedActivityForResult
        val ad = Robolectric.buildActivity(MiniAdsActivity::class.java, started.intent).create().get()
        // The same path to the close button that the activity tests use.
        val close = ((ad.web.parent as ViewGroup).getChildAt(1) as ViewGroup).getChildAt(0)
            .let { (it as ViewGroup).getChildAt(0) as TextView }
        println("Ad loaded: ${shadowOf(ad.web).lastLoadedUrl}")
        println("User agent: ${ad.web.settings.userAgentString}")
        println("Close button: \"${close.text}\", enabled=${close.isEnabled}")
        // The clock is moved forward by exactly the countdown, so the second print should show the
        // button enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds.toLong()))
        println("After $seconds s: \"${close.text}\", enabled=${close.isEnabled}")
        close.performClick()
        // Passing the first ad's result back answers the first call, so the second
        // showInterstitial is not refused as busy.
        shadowOf(main).receiveResult(started.intent, shadowOf(ad).resultCode, shadowOf(ad).resultIntent)

        invoke("showInterstitial")
        val second = shadowOf(main).nextStartedActivityForResult
        val secondAd = Robolectric.buildActivity(MiniAdsActivity::class.java, second.intent).create().get()
        println("Second ad loaded; Dart sends close")
        // close finishes the second ad, and the line below forwards its result to answer the
        // second show call.
        invoke("close")
        shadowOf(main).receiveResult(second.intent, shadowOf(secondAd).resultCode, shadowOf(secondAd).resultIntent)
    }
}
