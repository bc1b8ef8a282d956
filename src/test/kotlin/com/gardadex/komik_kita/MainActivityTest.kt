/*
 * Robolectric tests that set up MainActivity and reach the mini-ads plugin only through the
 * engine's messenger on the mini_ads_android/methods channel, as the Dart side would. send records
 * every answer, whether a success value, an error code or notImplemented, into one list, so each
 * test ends by comparing the whole sequence. startedAd checks that the call launched
 * MiniAdsActivity for result under request code 9001, and passing its intent to receiveResult is
 * what answers the pending call.
 */
package com.gardadex.komik_kita

import android.app.Activity
import android.content.Intent
import com.example.miniadsandroid.MiniAdsActivity
import com.example.miniadsandroid.MiniAdsAndroidPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup runs create through resume, so the engine and its registered plugin exist before the
     * fields below read them.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val messenger = activity.flutterEngine!!.dartExecutor
    /**
     * single() fails unless exactly one plugin was registered.
     */
    private val plugin = activity.flutterEngine!!.plugins.single() as MiniAdsAndroidPlugin
    private val answers = ArrayList<Any?>()

    private fun send(method: String, arguments: Map<String, Any?> = emptyMap()) =
        messenger.send(
            "mini_ads_android/methods", MethodCall(method, arguments),
            object : MethodChannel.Result {
                override fun success(result: Any?) { answers.add(result) }
                // Only the error code is kept, so the expected lists compare codes.
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers.add(errorCode) }
                override fun notImplemented() { answers.add("notImplemented") }
            })

    private fun startedAd(): Intent {
        // The entry is removed when read, so each call checks a new start.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(9001, started.requestCode)
        assertEquals(MiniAdsActivity::class.java.name, started.intent.component!!.className)
        return started.intent
    }

    @Test
    fun startRegistersThePluginThatOpensTheAdScreen() {
        send("showInterstitial", mapOf("url" to "https://ads.example/a", "immersive" to false,
            "uaSuffix" to " Ads/1", "countdownSeconds" to 3))
        val given = startedAd()
        assertEquals("https://ads.example/a", given.getStringExtra("url"))
        assertFalse(given.getBooleanExtra("immersive", true))
        assertEquals(" Ads/1", given.getStringExtra("uaSuffix"))
        assertEquals(3, given.getIntExtra("countdownSeconds", -1))
        // Completing the first call clears the pending call, so the next showInterstitial is not
        // answered busy.
        shadowOf(activity).receiveResult(given, Activity.RESULT_OK, null)

        // With no arguments, the expected defaults are about:blank, immersive true, no uaSuffix
        // and a 0 countdown.
        send("showInterstitial")
        val defaults = startedAd()
        assertEquals("about:blank", defaults.getStringExtra("url"))
        assertEquals(true, defaults.getBooleanExtra("immersive", false))
        assertNull(defaults.getStringExtra("uaSuffix"))
        assertEquals(0, defaults.getIntExtra("countdownSeconds", -1))

        // destroy detaches the plugin, and the messenger answers notImplemented on a channel with
        // no handler.
        controller.destroy()
        answers.clear()
        send("showInterstitial")
        assertEquals(listOf("notImplemented"), answers)
    }

    @Test
    fun theAdScreenResultAnswersTheCall() {
        send("showInterstitial")
        shadowOf(activity).receiveResult(startedAd(), Activity.RESULT_OK, null)
        send("showInterstitial")
        shadowOf(activity).receiveResult(startedAd(), Activity.RESULT_CANCELED,
            Intent().putExtra("code", -2).putExtra("desc", "net::ERR_NAME_NOT_RESOLVED"))
        send("showInterstitial")
        // A foreign request code returns false and leaves the pending call open for the real
        // result below.
        assertFalse(plugin.onActivityResult(1234, Activity.RESULT_OK, null))
        shadowOf(activity).receiveResult(startedAd(), Activity.RESULT_CANCELED, null)
        // The third entry is a canceled result with no data, which is expected to give a null code
        // and the description unknown.
        assertEquals(listOf(mapOf("type" to "closed"),
            mapOf("type" to "error", "code" to -2, "desc" to "net::ERR_NAME_NOT_RESOLVED"),
            mapOf("type" to "error", "code" to null, "desc" to "unknown")), answers)
    }

    @Test
    fun callsThatCannotRunAnswerErrors() {
        // The second show arrives while the first is pending and is answered busy at once; preload
        // has no handler branch and answers notImplemented. After detaching from the activity, a
        // show answers no_activity.
        send("showInterstitial")
        send("showInterstitial")
        send("preload")
        shadowOf(activity).receiveResult(startedAd(), Activity.RESULT_OK, null)
        plugin.onDetachedFromActivity()
        send("showInterstitial")
        assertEquals(listOf("busy", "notImplemented", mapOf("type" to "closed"), "no_activity"), answers)
    }

    @Test
    fun closeFinishesTheOpenAdAndItsCallIsAnswered() {
        // The static instance outlives a test in the same JVM, so it is reset before close is
        // expected to find no ad.
        MiniAdsActivity.instance = null // no ad open, whatever earlier tests left
        send("close")
        send("showInterstitial", mapOf("countdownSeconds" to 30))
        val given = startedAd()
        // create alone is enough for close to reach this ad; its result is then passed back by
        // hand to answer the show call.
        val ad = Robolectric.buildActivity(MiniAdsActivity::class.java, given).create().get()
        send("close")
        assertTrue(ad.isFinishing)
        shadowOf(activity).receiveResult(given, shadowOf(ad).resultCode, shadowOf(ad).resultIntent)
        // Both close calls answer null, and the show call is answered closed.
        assertEquals(listOf(null, null, mapOf("type" to "closed")), answers)
    }
}
