package com.example.miniadsandroid

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Message
import android.os.SystemClock
import android.util.Log
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.graphics.toColorInt

/**
 * Holds all state for one ad screen; the WebView, the close button and the result fields are
 * created in onCreate and torn down in onDestroy.
 */
class MiniAdsActivity : ComponentActivity() {

    companion object {
        /**
         * Log tag used by flog.
         */
        private const val TAG = "MiniAds"
        private const val VERBOSE_LOG = true

        /**
         * Set in onCreate and reset to null in onDestroy, so it is non-null only while an activity
         * is between those two calls.
         */
        var instance: MiniAdsActivity? = null

    }

    /**
     * Read from the uaSuffix extra and appended to the WebView's default user agent in
     * setupWebView when it is not blank.
     */
    private var uaSuffix: String? = null

    // Log hanya aktif pada build debuggable.
    private val isDebug: Boolean by lazy { (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 }
    /**
     * Writes only when the app's debuggable flag is set, so release builds log nothing; isDebug is
     * lazy because applicationInfo is only usable once the activity is attached.
     */
    internal fun flog(msg: String) { if (isDebug) Log.d(TAG, msg) }

    // Waktu sentuhan terakhir user (untuk hasRecentTouch)
    private var lastUserTouchMs: Long = 0L
    /**
     * Uses elapsedRealtime, a monotonic clock, so changes to the wall clock do not affect the
     * three-second window.
     */
    private fun markUserTouch() { lastUserTouchMs = SystemClock.elapsedRealtime() }
    /**
     * True when the last down or up touch on the WebView was less than 3000 ms ago; e.g. a touch
     * at 10000 ms checked at 12500 ms gives 2500 and passes, while a check at 13000 ms fails. With
     * no touch yet the stored value stays 0.
     */
    internal fun hasRecentTouch(): Boolean = SystemClock.elapsedRealtime() - lastUserTouchMs < 3000L

    // External hanya diizinkan bila request berasal dari gesture user
    internal fun shouldAllowExternal(req: WebResourceRequest?): Boolean = req != null && req.hasGesture()

    // WebView dan container
    internal lateinit var web: WebView
    /**
     * Hosts the WebView at index 0 with the top bar drawn above it.
     */
    private lateinit var root: FrameLayout

    // Top bar
    private lateinit var closeBtn: TextView
    private var timer: CountDownTimer? = null
    /**
     * Also shown as the button text whenever enableClose disables the button.
     */
    private var countdownSeconds = 0

    // Close & error result
    private var allowClose = false
    /**
     * Set only for main-frame errors in onReceivedError, cleared on each onPageStarted, and read
     * by finishByUser to pick the result code.
     */
    private var hadLoadError = false
    private var loadErrorCode: Int = 0
    private var loadErrorDesc: String = "unknown"

    // Hardware back → WebView history dulu, baru blok
    private var immersive = true
    private var backCallback: OnBackPressedCallback? = null

    // File chooser (upload gambar/file)
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Registered as a property initializer so it exists before the activity starts, as the
     * Activity Result API requires. The pending callback is taken and cleared before any reply, so
     * each callback is answered exactly once and a result with nothing pending returns early.
     */
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val cb = fileChooserCallback ?: return@registerForActivityResult
        fileChooserCallback = null

        // A null value reports a cancelled pick back to the page.
        if (result.resultCode != RESULT_OK) {
            cb.onReceiveValue(null)
            return@registerForActivityResult
        }

        val data = result.data
        val clip = data?.clipData
        val uris: Array<Uri>? =
            when {
                // A multi-selection arrives in clipData and takes precedence; a single pick
                // arrives in data; anything else yields null.
                clip != null -> Array(clip.itemCount) { i -> clip.getItemAt(i).uri }
                data?.data != null -> arrayOf(data.data!!)
                else -> null
            }
        cb.onReceiveValue(uris)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Exposed through the companion until onDestroy.
        instance = this

        flog("Activity → onCreate()")

        // Ambil parameter dari Intent
        immersive = intent.getBooleanExtra("immersive", true)
        uaSuffix = intent.getStringExtra("uaSuffix")
        countdownSeconds = intent.getIntExtra("countdownSeconds", 0)

        flog("Activity • params: immersive=$immersive, uaSuffix=${uaSuffix ?: "null"}, seconds=$countdownSeconds")

        // This is a process-wide static switch, enabled here only for debuggable builds.
        WebView.setWebContentsDebuggingEnabled(isDebug)

        root = FrameLayout(this).apply {
            setBackgroundColor(Color.WHITE)
        }
        setContentView(root)

        if (immersive) enterImmersiveMode()

        // Order matters: setupTopBar creates closeBtn, which startCountdownIfNeeded and
        // enableClose write to, so calling them first would fail on the uninitialised lateinit.
        setupWebView()
        setupTopBar()
        startCountdownIfNeeded()

        // Installed after the WebView exists so the callback can consult its history.
        installBackInterceptor()
        showFixedToast("Sedang menampilkan iklan…")

        // Falls back to about:blank when the caller passes no url extra.
        val initialUrl = intent.getStringExtra("url") ?: "about:blank"
        flog("initialLoad -> $initialUrl")
        flog("Activity → initialLoad: ${initialUrl}")
        web.loadUrl(initialUrl)
    }

    // ---------------------------------------------------------------------
    // UI helpers
    // ---------------------------------------------------------------------
    private fun showFixedToast(text: String) {
        val toast = Toast.makeText(this, text, Toast.LENGTH_SHORT)
        // On newer Android versions a text toast exposes no view, so the size change applies only
        // where the view is returned; 14 px times density equals 14 dp.
        toast.view?.findViewById<TextView>(android.R.id.message)?.let { tv ->
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * tv.resources.displayMetrics.density)
        }
        toast.show()
    }

    /**
     * Truncates toward zero; e.g. at density 2.75, dp(32) is 88.0, giving 88 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /**
     * Uses the deprecated flag-based system UI API; sticky immersive lets a swipe reveal the bars
     * briefly before they hide again.
     */
    private fun enterImmersiveMode() {
        @Suppress("DEPRECATION")
        run {
            // Hide system bars tanpa mematikan gesture
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    )
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    /**
     * Builds a new oval drawable with a 1 dp stroke on each call, so nothing is shared between
     * views.
     */
    private fun circleBg(): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor("#88000000".toColorInt())
        setStroke(dp(1), "#33FFFFFF".toColorInt())
    }

    // ---------------------------------------------------------------------
    // Top bar: tombol close + countdown
    // ---------------------------------------------------------------------
    private fun setupTopBar() {
        // The 32 dp button sits in a tap area with a 48 dp minimum size, giving a larger touch
        // target at the top end of the bar.
        val BTN_SIZE = dp(32)
        val bar = FrameLayout(this).apply {
            setPadding(dp(12), dp(12), dp(12), dp(12))
        }

        val lpBar = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { gravity = android.view.Gravity.TOP }

        // Added after the WebView, which was inserted at index 0, so the bar is drawn on top of
        // the page.
        root.addView(bar, lpBar)

        val TAP_SIZE = dp(48)

        val tapArea = FrameLayout(this).apply {
            isClickable = true
            isFocusable = true
            minimumWidth = TAP_SIZE
            minimumHeight = TAP_SIZE
        }

        val lpTap = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            android.view.Gravity.CENTER_VERTICAL or android.view.Gravity.END
        )
        bar.addView(tapArea, lpTap)

        // A countdown of 0 or less starts the button enabled; this matches what
        // startCountdownIfNeeded then applies.
        val initialEnabled = (countdownSeconds <= 0)

        closeBtn = TextView(this).apply {
            background = circleBg()
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
            gravity = android.view.Gravity.CENTER
            width  = BTN_SIZE
            height = BTN_SIZE
            isEnabled = initialEnabled
            alpha = if (initialEnabled) 1f else 0.6f
            text = if (initialEnabled) "✕" else countdownSeconds.toString()
            contentDescription = if (initialEnabled) "Tutup" else "Hitung mundur iklan"

            setOnClickListener {
                // Keeps the countdown rule even if a click reaches the listener while the button
                // is disabled.
                if (!isEnabled) {
                    flog("Activity • ✕ clicked while disabled (counting)")
                    return@setOnClickListener
                }
                flog("Activity → ✕ clicked (hadError=$hadLoadError)")
                finishByUser()
            }
        }

        tapArea.addView(
            closeBtn,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.CENTER
            )
        )
    }

    // ---------------------------------------------------------------------
    // Close flow & countdown
    // ---------------------------------------------------------------------
    internal fun finishByUser() {
        // Must be set before finish(), because the overridden finish returns without closing while
        // this flag is false.
        allowClose = true

        // A main-frame load error since the last page start is returned as RESULT_CANCELED with
        // code and desc extras; otherwise RESULT_OK with status closed.
        if (hadLoadError) {
            flog("Activity → finishByUser RESULT_CANCELED code=$loadErrorCode desc=$loadErrorDesc")
            setResult(
                RESULT_CANCELED,
                Intent().apply {
                    putExtra("code", loadErrorCode)
                    putExtra("desc", loadErrorDesc)
                }
            )
        } else {
            flog("Activity → finishByUser RESULT_OK (closed)")
            setResult(RESULT_OK, Intent().apply { putExtra("status", "closed") })
        }
        finish()
    }

    private fun startCountdownIfNeeded() {
        // Zero or negative seconds skip the timer and enable closing at once.
        if (countdownSeconds <= 0) {
            flog("Activity • countdown=0 → close enabled immediately")
            enableClose(true)
            return
        } else {
            flog("Activity • startCountdown: $countdownSeconds s")
        }

        // Resets the button to the full count before the first tick and cancels any earlier timer
        // so only one runs.
        enableClose(false)
        timer?.cancel()
        timer = object : CountDownTimer(countdownSeconds * 1000L, 1000L) {
            override fun onTick(ms: Long) {
                // Integer division truncates, so 4999 ms remaining shows 4.
                val s = (ms / 1000L).toInt()
                closeBtn.text = s.toString()
                closeBtn.contentDescription = "Hitung mundur iklan: $s detik"
            }
            // Runs once after countdownSeconds × 1000 ms and is the only place that enables the
            // button when a countdown was set.
            override fun onFinish() {
                flog("Activity • countdown finished → enable close")
                enableClose(true)
            }
        }
        timer?.start()
    }

    private fun enableClose(enable: Boolean) {
        closeBtn.isEnabled = enable
        closeBtn.alpha = if (enable) 1f else 0.6f
        // Disabled text is always the full countdownSeconds value, not the remaining time.
        closeBtn.text = if (enable) "✕" else countdownSeconds.toString()
        closeBtn.contentDescription = if (enable) "Tutup" else "Hitung mundur iklan"
    }

    // ---------------------------------------------------------------------
    // External open & intent handler (tanpa within-app)
    // ---------------------------------------------------------------------
    private fun isHttpish(u: Uri?): Boolean {
        // about and data count as web schemes, so they stay inside the WebView; a null URI or a
        // missing scheme returns false.
        val s = u?.scheme?.lowercase() ?: return false
        return s == "http" || s == "https" || s == "about" || s == "data"
    }

    private fun isStoreUrl(u: Uri?): Boolean {
        // Matches the store host anywhere in the lowercased string, including the query, or a
        // leading market: scheme.
        val ls = u?.toString()?.lowercase() ?: return false
        return ls.contains("play.google.com") || ls.startsWith("market:")
    }

    /** Buka URL eksternal tanpa dialog, selalu di luar app (browser default → fallback). */
    private fun openExternalNoPrompt(u: Uri) {
        flog("openExternalNoPrompt -> $u")
        flog("Activity • openExternal: $u")
        val viewIntent = Intent(Intent.ACTION_VIEW, u).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
        }
        val pm: PackageManager = packageManager
        val resolved = pm.resolveActivity(viewIntent, 0)
        // When no default handler is set, resolveActivity returns the system resolver (package
        // android or a ResolverActivity), which is skipped so no chooser dialog appears.
        val isChooser = resolved?.activityInfo?.name?.contains("ResolverActivity", true) == true
        if (resolved?.activityInfo != null && !(resolved.activityInfo.packageName == "android" || isChooser)) {
            viewIntent.setPackage(resolved.activityInfo.packageName)
            try { startActivity(viewIntent); return } catch (_: Exception) {}
        }

        // Second stage: the first installed package from this fixed list, checked in order;
        // getPackageInfo throws for packages that are not installed.
        val candidates = listOf(
            "com.android.chrome",
            "com.google.android.apps.chrome",
            "com.sec.android.app.sbrowser",
            "org.mozilla.firefox",
            "com.microsoft.emmx",
            "com.brave.browser",
            "com.opera.browser",
            "com.vivaldi.browser",
            "com.android.browser"
        )
        var browserPkg: String? = null
        for (pkg in candidates) {
            try { pm.getPackageInfo(pkg, 0); browserPkg = pkg; break } catch (_: Exception) {}
        }
        if (browserPkg == null) {
            // If none of those is installed, the first activity that can handle the view intent is
            // used.
            val resolveInfo = pm.queryIntentActivities(viewIntent, 0).firstOrNull()
            browserPkg = resolveInfo?.activityInfo?.packageName
        }
        if (browserPkg != null) {
            viewIntent.setPackage(browserPkg)
            try { startActivity(viewIntent); return } catch (_: Exception) {}
        }

        // Last stage, only for http or https: opens a store listing for a browser package instead.
        if (u.scheme.equals("http", true) || u.scheme.equals("https", true)) {
            val market = Uri.parse("market://details?id=com.android.chrome")
            try { startActivity(Intent(Intent.ACTION_VIEW, market)); return } catch (_: Exception) {}
        }
    }

    /** Jika URL = scheme non-HTTP, tangani via Intent/market. Kalau tidak, kembalikan false. */
    internal fun handleSpecialUrl(url: String, targetForFallback: WebView? = web, allowExternal: Boolean = true): Boolean {
        // Returns true when the navigation is consumed and the WebView must not load it, and false
        // to let the WebView load it normally; a URL that fails to parse is consumed.
        val u = runCatching { Uri.parse(url) }.getOrNull() ?: return true
        // Tanpa gesture: blok intent://, scheme non-HTTP, dan Play Store; http/https biasa tetap lanjut.
        if (!allowExternal &&
            (url.startsWith("intent://") ||
            !isHttpish(u) ||
            isStoreUrl(u))
        ) {
            flog("blocked external (no gesture) -> $url")
            flog("Activity • external blocked (no gesture): $url")
            return true // consume navigasi tanpa membuka apa pun
        }
        // intent:// handling
        if (url.startsWith("intent://")) {
            flog("handleSpecialUrl: intent -> $url")
            try {
                // Clearing component and selector makes resolution depend on action, data and
                // category rather than on a component named in the link.
                val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    // bersihkan komponen agar chooser/app bisa ambil
                    component = null
                    selector = null
                }

                if (intent.resolveActivity(packageManager) != null) {
                    flog("Activity • intent resolved → startActivity")
                    startActivity(intent)
                } else {
                    // fallback URL dari extra intent
                    val stringFallback = intent.getStringExtra("browser_fallback_url")

                    // kalau ada fallback berupa http(s) → load di WebView; selain itu, buka eksternal
                    val fallback = stringFallback?.takeIf { it.isNotEmpty() }
                    if (fallback != null) {
                        flog("Activity • intent fallback → $fallback")
                        val fu = Uri.parse(fallback)
                        // A web fallback loads in the given WebView; any other scheme goes through
                        // openExternalNoPrompt.
                        if (isHttpish(fu) && targetForFallback != null) {
                            targetForFallback.loadUrl(fallback)
                        } else {
                            openExternalNoPrompt(fu)
                        }
                    } else if (intent.data != null && isHttpish(intent.data) && targetForFallback != null) {
                        // "data" berupa http(s) → muat di WebView
                        val dataUrl = intent.data.toString()
                        flog("Activity • intent data → load in WebView: $dataUrl")
                        targetForFallback.loadUrl(dataUrl)
                    } else {
                        // terakhir: kalau ada package spesifik, ke Play Store via market://
                        val pkg = intent.`package`
                        if (!pkg.isNullOrEmpty()) {
                            flog("Activity • intent unresolved → Play Store: $pkg")
                            openExternalNoPrompt(Uri.parse("market://details?id=$pkg"))
                        }
                    }
                }
            } catch (e: Exception) {
                flog("intent parse error: ${e.message}")
            }
            return true
        }

        // Non http/https → buka eksternal
        if (!isHttpish(u)) {
            flog("Activity • non-http scheme → external: $url")
            openExternalNoPrompt(u)
            return true
        }

        // Play Store tetap bisa
        if (isStoreUrl(u)) {
            flog("Activity • play store url → external: $url")
            openExternalNoPrompt(u)
            return true
        }

        // http/https biasa: biarkan WebView memuatnya
        return false
    }

    // ---------------------------------------------------------------------
    // WebView setup + clients
    // ---------------------------------------------------------------------
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        // Inserted at index 0 so the top bar added later stays above it.
        web = WebView(this)
        root.addView(
            web,
            0,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        // Returns false so the WebView still receives every touch; only the time of down and up
        // events is recorded.
        web.setOnTouchListener { _, ev ->
            if (ev.actionMasked == MotionEvent.ACTION_DOWN || ev.actionMasked == MotionEvent.ACTION_UP) {
                markUserTouch() // dipakai hasRecentTouch()
            }
            false
        }

        val ws = web.settings
        ws.javaScriptEnabled = true
        ws.domStorageEnabled = true
        ws.databaseEnabled = true
        ws.mediaPlaybackRequiresUserGesture = true
        ws.loadWithOverviewMode = true
        ws.useWideViewPort = true
        ws.builtInZoomControls = false
        ws.displayZoomControls = false

        // Popup handling
        ws.setSupportMultipleWindows(true)
        ws.javaScriptCanOpenWindowsAutomatically = true

        // File, campuran konten
        ws.allowFileAccess = true
        ws.allowContentAccess = true
        ws.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        // UA suffix (opsional)
        uaSuffix?.let { if (it.isNotBlank()) ws.userAgentString = ws.userAgentString + it }

        // Cookie
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)

        web.webViewClient = object : WebViewClient() {

            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                // Only logs; returning the super result leaves every request to normal WebView
                // loading.
                if (isDebug) {
                    val url = request?.url?.toString().orEmpty()
                    val kind = if (request?.isForMainFrame == true) "MAIN" else "RES"
                    val method = request?.method ?: "GET"
                    if (url.isNotEmpty()) flog("hit[$kind][$method] -> $url")
                }
                return super.shouldInterceptRequest(view, request)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                if (!url.isNullOrEmpty()) flog("pageStart -> $url")
                // Cleared at each page start, so only an error after the latest start affects the
                // close result.
                hadLoadError = false
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                if (!url.isNullOrEmpty()) flog("pageFinish -> $url")
                super.onPageFinished(view, url)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A request without a URL is left to the WebView.
                val url = request?.url?.toString() ?: return false

                // external hanya jika ada gesture
                val allowExternal = shouldAllowExternal(request)

                flog("override(main=${request?.isForMainFrame}, allowExt=$allowExternal) -> $url")
                return handleSpecialUrl(url, web, allowExternal)
            }

            // Older WebViews call this overload, which has no gesture flag, so a touch within the
            // last three seconds stands in for it.
            @Deprecated("untuk device lama")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url == null) return false
                val allowExternal = hasRecentTouch()
                flog("override(legacy, allowExt=$allowExternal) -> $url")
                return handleSpecialUrl(url, web, allowExternal)
            }

            override fun onReceivedError(v: WebView?, req: WebResourceRequest?, err: WebResourceError?) {
                // Errors in subframes or subresources are logged but do not change the close
                // result; a missing error object records -1 and web_error.
                val isMain = (req?.isForMainFrame == true)
                if (err != null) flog("webError code=${err.errorCode} desc=${err.description} main=$isMain")
                if (isMain) {
                    hadLoadError = true
                    loadErrorCode = err?.errorCode ?: -1
                    loadErrorDesc = err?.description?.toString() ?: "web_error"
                }
            }

        }

        web.webChromeClient = object : WebChromeClient() {

            // Popup dimuat lewat WebView sementara; navigasinya dialihkan ke WebView utama
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                flog("onCreateWindow isDialog=$isDialog isUserGesture=$isUserGesture")

                // The popup gets a throwaway WebView; its first navigation is intercepted and
                // either handled as special or loaded in the main WebView, after which the
                // temporary view is destroyed, so popups never show their own view.
                val temp = WebView(this@MiniAdsActivity).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.setSupportMultipleWindows(false)
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(
                            v: WebView?,
                            req: WebResourceRequest?
                        ): Boolean {
                            val u = req?.url?.toString() ?: return false
                            // izinkan external dari popup jika ada gesture
                            val allowExternal = shouldAllowExternal(req)
                            flog("popupOverride(allowExt=$allowExternal) -> $u")

                            // Special scheme / store biarkan handler ini
                            if (handleSpecialUrl(u, web, allowExternal)) {
                                runCatching { this@apply.destroy() }
                                return true
                            }
                            // Bila biasa → tampilkan di WebView utama
                            web.loadUrl(u)
                            runCatching { this@apply.destroy() }
                            return true
                        }

                        @Deprecated("untuk device lama")
                        override fun shouldOverrideUrlLoading(v: WebView?, url: String?): Boolean {
                            val allowExternal = hasRecentTouch()
                            if (url != null) flog("popupOverride(legacy, allowExt=$allowExternal) -> $url")
                            if (url != null && handleSpecialUrl(url, web, allowExternal)) {
                                runCatching { this@apply.destroy() }
                                return true
                            }
                            url?.let { web.loadUrl(it) }
                            runCatching { this@apply.destroy() }
                            return true
                        }
                    }
                }

                // Handing the temporary view back through the transport and sending the message
                // completes window creation; returning true tells the WebView a window was
                // supplied.
                val transport = resultMsg?.obj as WebView.WebViewTransport
                transport.webView = temp
                resultMsg?.sendToTarget()
                return true
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Without a callback, or when no chooser intent can be built, false leaves the
                // request to the default behaviour.
                if (filePathCallback == null) return false
                return try {
                    val intent = fileChooserParams?.createIntent() ?: return false
                    // Stored only after the intent exists, so a failure to build it leaves no
                    // stale pending callback.
                    fileChooserCallback = filePathCallback
                    flog("fileChooser -> ${fileChooserParams.acceptTypes?.joinToString()}")
                    fileChooserLauncher.launch(intent)
                    true
                } catch (e: Exception) {
                    flog("fileChooser error: ${e.message}")
                    // On a launch failure the page gets a null reply and the chooser is reported
                    // as not shown.
                    filePathCallback.onReceiveValue(null)
                    false
                }
            }

            // Asks the user on the UI thread; allowing grants every requested resource, while
            // declining or dismissing the dialog denies, and a finishing or destroyed activity
            // denies without asking.
            override fun onPermissionRequest(request: PermissionRequest?) {
                val res = request?.resources
                flog("permissionRequest -> ${res?.joinToString()}")

                if (request == null) return
                runOnUiThread {
                    if (isFinishing || isDestroyed) {
                        request.deny()
                        return@runOnUiThread
                    }
                    android.app.AlertDialog.Builder(this@MiniAdsActivity)
                        .setMessage("${request.origin} meminta akses: ${request.resources.joinToString()}")
                        .setPositiveButton("Izinkan") { _, _ -> request.grant(request.resources) }
                        .setNegativeButton("Tolak") { _, _ -> request.deny() }
                        .setOnCancelListener { request.deny() }
                        .show()
                }
            }

            // Page console output is written to the log only in debuggable builds.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                consoleMessage?.let {
                    flog("console[${it.messageLevel()}] ${it.sourceId()}:${it.lineNumber()} -> ${it.message()}")
                }
                return super.onConsoleMessage(consoleMessage)
            }
        }

        // Download listener
        web.setDownloadListener { url, _, _, mimeType, _ ->
            val allowExternal = hasRecentTouch()
            flog("download (allowExt=$allowExternal) -> url=$url mime=$mimeType")
            if (!allowExternal) return@setDownloadListener

            try {
                val i = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(Uri.parse(url), mimeType ?: "*/*")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivity(i)
            } catch (_: Exception) {}
        }

    }

    // ---------------------------------------------------------------------
    // Back navigation & lifecycle
    // ---------------------------------------------------------------------
    private fun installBackInterceptor() {
        // Back steps through the WebView's history and otherwise consumes the press, so back never
        // closes the screen.
        backCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (::web.isInitialized && web.canGoBack()) {
                    flog("back -> goBack()")
                    web.goBack()
                } else {
                    flog("back -> blocked")
                }
            }
        }
        // Bound to this activity's lifecycle and also removed explicitly in onDestroy.
        onBackPressedDispatcher.addCallback(this, backCallback!!)
    }

    /**
     * Any finish() call made before finishByUser has set allowClose returns without closing the
     * activity.
     */
    override fun finish() {
        if (!allowClose) {
            flog("finish -> blocked (allowClose=false)")
            return
        }
        flog("finish -> allowed")
        super.finish()
    }

    /**
     * Tears the WebView down in a fixed order: detach it from its parent, stop loading, replace
     * both clients so no callback reaches this activity, blank and clear it, then destroy it; each
     * step swallows its own failure so the later steps still run.
     */
    override fun onDestroy() {
        super.onDestroy()
        flog("onDestroy")
        timer?.cancel()
        backCallback?.remove()
        instance = null

        try {
            if (::web.isInitialized) {
                (web.parent as? ViewGroup)?.removeView(web)
                try { web.stopLoading() } catch (_: Exception) {}
                // Hapus binding callback supaya tidak ada akses ke Activity setelah destroy
                try { web.webViewClient = object : WebViewClient() {} } catch (_: Exception) {}
                try { web.webChromeClient = object : WebChromeClient() {} } catch (_: Exception) {}
                try { web.loadUrl("about:blank") } catch (_: Exception) {}
                try { web.clearHistory() } catch (_: Exception) {}
                try { web.removeAllViews() } catch (_: Exception) {}
                web.destroy()
            }
        } catch (_: Exception) {}
    }
}
