/*
 * Robolectric tests that drive MiniAdsActivity through its WebView, its installed clients and its
 * view tree, then assert what the screen shows, what it loads, which activities it starts and the
 * result it sets. launch puts the url, countdown, UA suffix and immersive extras on an intent and
 * moves the activity to resumed. The other helpers reach into the view tree or build the request,
 * error and permission objects that the shadows hand to the clients. Timed behaviour only moves
 * when a test advances the main looper with idle, so countdown ticks and posted dialog clicks
 * happen at known points.
 */
package com.example.miniadsandroid

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MiniAdsActivityTest {

    /**
     * The defaults give no countdown, no UA suffix and immersive mode. A null uaSuffix is still
     * put, so the intent carries the key with a null value. The controller is returned rather than
     * the activity so a test can drive later lifecycle steps, as the teardown test does with
     * destroy.
     */
    private fun launch(seconds: Int = 0, uaSuffix: String? = null, immersive: Boolean = true):
        ActivityController<MiniAdsActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), MiniAdsActivity::class.java)
            .putExtra("url", "https://ads.example/x").putExtra("countdownSeconds", seconds)
            .putExtra("uaSuffix", uaSuffix).putExtra("immersive", immersive)
        return Robolectric.buildActivity(MiniAdsActivity::class.java, intent).create().start().resume()
    }

    /**
     * The WebView's parent is taken as the screen's root; the tests expect the WebView at child 0
     * and the close overlay at child 1.
     */
    private fun root(activity: MiniAdsActivity) = activity.web.parent as FrameLayout

    /**
     * Goes from child 1 of the root to its first child, then to that child's first child; any
     * change to how the activity nests the close button must be mirrored here.
     */
    private fun closeButton(activity: MiniAdsActivity) =
        ((root(activity).getChildAt(1) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0) as TextView

    /**
     * Moves the main looper clock forward and runs what falls due: idle(5) runs five seconds of
     * countdown work, while idle(0) runs only messages that are already due.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Builds a GET request with no headers that is never a redirect; mainFrame and gesture are the
     * two values these tests vary.
     */
    private fun request(url: String, mainFrame: Boolean = true, gesture: Boolean = true) =
        object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = gesture
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }

    /**
     * Carries only the code and description, the two values the failure result is expected to
     * report back.
     */
    private fun error(code: Int, description: String) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = description
    }

    /**
     * Asks the WebViewClient that the shadow recorded from the activity about a main-frame URL. By
     * the platform contract, true means the client handled the URL itself and false means the
     * WebView should load it.
     */
    private fun override(activity: MiniAdsActivity, url: String, gesture: Boolean = true) =
        shadowOf(activity.web).webViewClient.shouldOverrideUrlLoading(activity.web, request(url, gesture = gesture))

    @Test
    fun screenShowsTheAdAndCountsDownBeforeClosing() {
        val activity = launch(seconds = 5, uaSuffix = " MiniAds/1").get()
        assertEquals(Color.WHITE, (root(activity).background as ColorDrawable).color)
        assertSame(activity.web, root(activity).getChildAt(0))
        assertEquals("https://ads.example/x", shadowOf(activity.web).lastLoadedUrl)
        val settings = activity.web.settings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled && settings.supportMultipleWindows())
        // The suffix is appended to the WebView's default user agent rather than replacing it.
        assertTrue(settings.userAgentString.endsWith(" MiniAds/1"))
        @Suppress("DEPRECATION")
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0)
        assertEquals("Sedang menampilkan iklan…", ShadowToast.getTextOfLatestToast())

        val button = closeButton(activity)
        assertEquals("5", button.text)
        assertFalse(button.isEnabled)
        // A click during the countdown must not finish the activity.
        button.performClick()
        assertFalse(activity.isFinishing)
        idle(5)
        assertEquals("✕", button.text)
        assertTrue(button.isEnabled)
        // mainFrame is false here, so this error is for a page resource and the close below still
        // reports RESULT_OK.
        shadowOf(activity.web).webViewClient.onReceivedError(activity.web,
            request("https://ads.example/pixel.gif", mainFrame = false), error(-2, "sub-resource"))
        button.performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)

        // Second launch with the default 0 seconds: the cross is enabled at once, a
        // whitespace-only suffix must not end up on the user agent, and immersive false leaves the
        // sticky flag clear.
        val failed = launch(uaSuffix = " ", immersive = false).get()
        assertFalse(failed.web.settings.userAgentString.endsWith(" "))
        @Suppress("DEPRECATION")
        assertEquals(0, failed.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        assertEquals("✕", closeButton(failed).text)
        // A main-frame error is expected to make the later close report RESULT_CANCELED and carry
        // the error in the result intent.
        shadowOf(failed.web).webViewClient.onReceivedError(failed.web,
            request("https://ads.example/x"), error(-2, "net::ERR_NAME_NOT_RESOLVED"))
        closeButton(failed).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).resultCode)
        // getIntExtra falls back to 0, so a missing code extra would read as 0 rather than -2.
        assertEquals(-2, shadowOf(failed).resultIntent.getIntExtra("code", 0))
        assertEquals("net::ERR_NAME_NOT_RESOLVED", shadowOf(failed).resultIntent.getStringExtra("desc"))
    }

    @Test
    fun linksLoadInsideOrOpenOutsideOnlyAfterAGesture() {
        val activity = launch().get()
        val started = shadowOf(activity)
        // A browser package is installed so the next assertions can see which package a started
        // intent is aimed at.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.chrome" })
        assertFalse(override(activity, "https://ads.example/next"))

        val store = "https://play.google.com/store/apps/details?id=com.game"
        val app = "intent://scan/#Intent;scheme=zxing;package=com.scanner;end"
        for (url in listOf("tel:123", store, app)) {
            assertTrue(override(activity, url, gesture = false))
            // nextStartedActivity removes the entry it returns, so null here means this URL
            // started nothing.
            assertNull(started.nextStartedActivity)
        }

        assertTrue(override(activity, "tel:123"))
        // The tel: link with a gesture is expected to go out aimed at the installed browser
        // package.
        assertEquals("com.android.chrome", started.nextStartedActivity.`package`)
        assertTrue(override(activity, store))
        assertEquals(Uri.parse(store), started.nextStartedActivity.data)

        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent.parseUri(app, Intent.URI_INTENT_SCHEME).addCategory(Intent.CATEGORY_BROWSABLE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.scanner"; name = "Scan" } })
        assertTrue(override(activity, app))
        assertEquals(Uri.parse("zxing://scan/"), started.nextStartedActivity.data)

        // Here the package does not resolve and the intent carries a URL-encoded
        // browser_fallback_url extra; parseUri decodes it, and the WebView is expected to load it.
        assertTrue(override(activity,
            "intent://go/#Intent;scheme=app;package=com.none;S.browser_fallback_url=https%3A%2F%2Ffallback.example%2F;end"))
        assertEquals("https://fallback.example/", shadowOf(activity.web).lastLoadedUrl)
        // An intent URI with an https scheme and no package is expected to turn back into a plain
        // https URL and load in the WebView.
        assertTrue(override(activity, "intent://data.example/page#Intent;scheme=https;end"))
        assertEquals("https://data.example/page", shadowOf(activity.web).lastLoadedUrl)
        // With no fallback and a package that does not resolve, the started intent points at the
        // store details page for that package.
        assertTrue(override(activity, "intent://go/#Intent;scheme=app;package=com.none;end"))
        assertEquals(Uri.parse("market://details?id=com.none"), started.nextStartedActivity.data)
        // The fallback and https cases started nothing, so only the four checked starts happened.
        assertNull(started.nextStartedActivity)
    }

    @Test
    fun popUpNavigationLoadsInTheMainWebView() {
        val activity = launch().get()
        val transport = activity.web.WebViewTransport()
        // The transport travels as the message's obj, which is how the platform passes a
        // WebViewTransport to onCreateWindow.
        val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        assertTrue(shadowOf(activity.web).webChromeClient.onCreateWindow(activity.web, false, true, message))
        val popup = transport.webView
        assertTrue(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request("https://ads.example/popup")))
        assertEquals("https://ads.example/popup", shadowOf(activity.web).lastLoadedUrl)
    }

    @Test
    fun fileChooserHandsThePickedFilesToThePage() {
        val activity = launch().get()
        val received = ArrayList<List<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val a = Uri.parse("content://files/a")
        val b = Uri.parse("content://files/b")
        val picks = listOf(Activity.RESULT_OK to Intent().setData(a),
            Activity.RESULT_OK to Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } },
            Activity.RESULT_CANCELED to null)
        for ((code, data) in picks) {
            assertTrue(shadowOf(activity.web).webChromeClient.onShowFileChooser(activity.web,
                ValueCallback<Array<Uri>> { received.add(it?.toList()) }, params))
            val chooser = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
            shadowOf(activity).receiveResult(chooser.intent, code, data)
        }
        // it?.toList() keeps a null array as null, so the cancel shows up as null and not as an
        // empty list.
        assertEquals(listOf(listOf(a), listOf(a, b), null), received)
    }

    @Test
    fun permissionRequestsAreAskedAndDeniedOnceClosing() {
        val activity = launch().get()
        val answers = ArrayList<String>()
        // A fresh request is built for each round; grant and deny add their answer to the shared
        // list in call order.
        fun request() = object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse("https://ads.example")
            override fun getResources() = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { answers.add("grant " + resources.joinToString()) }
            override fun deny() { answers.add("deny") }
        }
        for (button in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)) {
            shadowOf(activity.web).webChromeClient.onPermissionRequest(request())
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            assertEquals("https://ads.example meminta akses: ${PermissionRequest.RESOURCE_VIDEO_CAPTURE}",
                shadowOf(dialog).message.toString())
            dialog.getButton(button).performClick()
            // Dialog button clicks are delivered through a posted message, so the answer is only
            // recorded once the looper runs.
            idle(0)
        }
        closeButton(activity).performClick()
        shadowOf(activity.web).webChromeClient.onPermissionRequest(request())
        assertEquals(listOf("grant ${PermissionRequest.RESOURCE_VIDEO_CAPTURE}", "deny", "deny"), answers)
    }

    @Test
    fun downloadsOpenAViewerOnlyRightAfterATouch() {
        val activity = launch().get()
        idle(5)
        val listener = shadowOf(activity.web).downloadListener
        listener.onDownloadStart("https://ads.example/app.apk", "ua", "", "application/zip", 10L)
        assertNull(shadowOf(activity).nextStartedActivity)
        val now = SystemClock.uptimeMillis()
        // Down time and event time are both now, at (1, 1), with no meta state.
        activity.web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        listener.onDownloadStart("https://ads.example/app.apk", "ua", "", "application/zip", 10L)
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals(Uri.parse("https://ads.example/app.apk"), viewer.data)
        assertEquals("application/zip", viewer.type)
    }

    @Test
    fun backGoesBackInTheWebViewAndNeverClosesTheScreen() {
        val activity = launch().get()
        shadowOf(activity.web).pushEntryToHistory("https://ads.example/x")
        shadowOf(activity.web).pushEntryToHistory("https://ads.example/2")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.web).goBackInvocations)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.web).goBackInvocations)
        activity.finish()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun teardownClearsTheInstanceAndDestroysTheWebView() {
        val controller = launch(seconds = 5)
        val web: WebView = controller.get().web
        assertSame(controller.get(), MiniAdsActivity.instance)
        controller.destroy()
        assertNull(MiniAdsActivity.instance)
        assertTrue(shadowOf(web).wasDestroyCalled())
    }
}
