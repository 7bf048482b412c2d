/*
 * Hosts a web app from a fixed home server inside a full-screen WebView wrapped in a
 * pull-to-refresh layout. onCreate builds the views and pads them for the system bars and
 * keyboard. It then configures the WebView and either restores saved history or loads the home
 * URL. File URLs and https hosts in inApp stay in the WebView, while other links go to external
 * apps. A failed main-frame load shows a bundled offline page, whose ShellApp.retry call reloads
 * home. After each non-file page finishes, SCROLL_JS reports inner scrolling through
 * ShellApp.setScrolled, and that flag plus the WebView's own scroll decide whether a pull starts a
 * refresh.
 */
package com.welneria.suiteshell

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class MainActivity : ComponentActivity() {

    private val home: Uri = Uri.parse(BuildConfig.SERVER_URL) // this app's own server
    /**
     * Hosts that stay inside the WebView: the home host plus each entry of a comma-separated list,
     * trimmed, with blank entries dropped. Matching is by exact host, so subdomains of these hosts
     * open externally.
     */
    private val inApp = setOf(home.host) + BuildConfig.EXTRA_HOSTS.split(',').map { it.trim() }.filter { it.isNotEmpty() }

    private lateinit var web: WebView
    private lateinit var refresh: SwipeRefreshLayout
    /**
     * Pending chooser callback from the page, held until pickFile returns and cleared after each
     * delivery so it is answered at most once.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    // True while any element inside the page is scrolled down. Set by the JS listener in SCROLL_JS.
    @Volatile private var innerScrolled = false

    /**
     * Registered as a property initializer because result launchers must be registered before the
     * activity is started. An empty selection is passed on as an empty array.
     */
    private val pickFile = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        fileCallback?.onReceiveValue(uris.toTypedArray()); fileCallback = null
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        refresh = SwipeRefreshLayout(this).apply {
            addView(web, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT))
            setColorSchemeColors(Color.parseColor("#18181B"))
            setOnRefreshListener { web.reload() }
            // Suppress pull-to-refresh while the WebView itself or any inner scroller in the page
            // is scrolled down.
            setOnChildScrollUpCallback { _, _ -> web.canScrollVertically(-1) || innerScrolled }
            setBackgroundColor(Color.WHITE)
        }
        setContentView(refresh)

        // Draw edge-to-edge and pad the content for the system bars, display cutout and keyboard.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val insetsCtrl = WindowCompat.getInsetsController(window, refresh)
        insetsCtrl.isAppearanceLightStatusBars = true
        insetsCtrl.isAppearanceLightNavigationBars = true

        val sysTypes = WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout() or
            WindowInsetsCompat.Type.ime() // IME included too - the content is padded up when the keyboard opens
        ViewCompat.setOnApplyWindowInsetsListener(refresh) { v, insets ->
            val b = insets.getInsets(sysTypes)
            // Padding leaves the white layout background showing behind the bars, and consuming
            // the insets stops them reaching the WebView, so they are not applied twice.
            v.setPadding(b.left, b.top, b.right, b.bottom)
            WindowInsetsCompat.CONSUMED
        }

        // The user agent keeps the WebView's default string and appends a shell marker after it.
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            userAgentString = "$userAgentString AcmeShellAndroid/${BuildConfig.VERSION_NAME}"
        }
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                val u = req.url
                if (u.scheme == "file" || (u.scheme == "https" && u.host in inApp)) return false
                // Google sign-in is blocked inside the app; other external URLs open in an
                // external app, and a link that no installed app handles is dropped.
                if (u.host == "accounts.google.com") {
                    android.widget.Toast.makeText(this@MainActivity, "Google sign-in doesn't work inside the app. Use email and password.", android.widget.Toast.LENGTH_LONG).show()
                    return true
                }
                try { startActivity(Intent(Intent.ACTION_VIEW, u)) } catch (e: ActivityNotFoundException) {}
                return true
            }
            // A new document starts unscrolled, so the flag is reset before the next SCROLL_JS
            // injection can report.
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) { innerScrolled = false }
            override fun onPageFinished(view: WebView, url: String?) {
                // Ends the spinner started by a pull, whether the load succeeded or fell back to
                // offline.html.
                refresh.isRefreshing = false
                // Local pages such as the offline page get no script. The script checks
                // window.__shellScroll, so a second injection into the same document adds no
                // second listener.
                if (url?.startsWith("file:") != true) view.evaluateJavascript(SCROLL_JS, null)
            }
            override fun onReceivedError(view: WebView, req: WebResourceRequest, err: WebResourceError) {
                // Only main-frame failures swap in the offline page, and failing subresources
                // leave the page as it is.
                if (req.isForMainFrame) view.loadUrl("file:///android_asset/offline.html")
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                v: WebView, cb: ValueCallback<Array<Uri>>, p: FileChooserParams
            ): Boolean {
                // An earlier unanswered request is answered with null before it is replaced, so no
                // callback is left pending.
                fileCallback?.onReceiveValue(null); fileCallback = cb
                val mime = p.acceptTypes.firstOrNull { it.isNotBlank() } ?: "*/*"
                pickFile.launch(mime); return true
            }
        }

        // JavaScript bridge exposed to pages as ShellApp.
        web.addJavascriptInterface(object {
            // JavaScript interface methods run on a WebView background thread, so the reload is
            // posted to the UI thread.
            @JavascriptInterface fun retry() { runOnUiThread { web.loadUrl(home.toString()) } }
            // Called from that background thread and read on the UI thread, which is why
            // innerScrolled is volatile.
            @JavascriptInterface fun setScrolled(v: Boolean) { innerScrolled = v }
            @JavascriptInterface fun server() = home.toString()
            @JavascriptInterface fun name() = BuildConfig.APP_NAME
        }, "ShellApp")

        // Back goes through the WebView history first, then closes the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { if (web.canGoBack()) web.goBack() else finish() }
        })

        // Restoring the saved back-forward list instead of loading home keeps the current page
        // after the activity is recreated.
        if (savedInstanceState != null) web.restoreState(savedInstanceState) else web.loadUrl(home.toString())
    }

    /**
     * Saves the WebView history into the same bundle that onCreate later passes to restoreState.
     */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); web.saveState(outState) }

    /**
     * SCROLL_JS listens for scroll in the capture phase, so scroll events from inner elements,
     * which do not bubble, are still seen. An element stays in the set while its scrollTop is
     * positive, so one scrolled panel keeps refresh disabled until it returns to the top.
     */
    companion object {
        // Injected after each page load: tracks every scrolled element, including inner scrollers,
        // and reports whether any is scrolled down via ShellApp.setScrolled.
        private const val SCROLL_JS = """(function(){if(window.__shellScroll)return;window.__shellScroll=1;var s=new Set();addEventListener('scroll',function(e){var t=e.target===document?document.scrollingElement:e.target;if(!t)return;if(t.scrollTop>0)s.add(t);else s.delete(t);try{ShellApp.setScrolled(s.size>0)}catch(x){}},true)})();"""
    }
}
