/*
 * Drives MainActivity under Robolectric and checks how its WebView shell behaves at launch, on
 * links, load errors, pull-to-refresh, file picking, back presses, recreation and window insets,
 * and what the page-side ShellApp bridge returns. JUnit builds a new instance for each test, so
 * every test starts from a freshly set-up activity held by controller. The getters below look up
 * the refresh layout, its WebView and that WebView's client again on each access, so they follow
 * controller when a test replaces it. Requests and bridge calls are made through reflection
 * helpers instead of real page traffic.
 */
package com.welneria.suiteshell

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val home = BuildConfig.SERVER_URL
    /**
     * This is a var so the recreation test can swap in an activity rebuilt from a saved Bundle,
     * which the getters then read.
     */
    private var controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity get() = controller.get()
    /**
     * The cast assumes the content view's first child is the SwipeRefreshLayout, and it throws
     * otherwise.
     */
    private val layout get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as SwipeRefreshLayout
    /**
     * single() fails the test unless exactly one WebView sits directly under the refresh layout.
     */
    private val web get() = (0 until layout.childCount).map(layout::getChildAt).filterIsInstance<WebView>().single()
    private val client get() = shadowOf(web).webViewClient

    /**
     * WebResourceRequest is an interface, so a dynamic proxy builds one: getUrl returns the parsed
     * url and every other method returns mainFrame.
     */
    private fun request(url: String, mainFrame: Boolean = true) = Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(WebResourceRequest::class.java)
    ) { _, m, _ -> if (m.name == "getUrl") Uri.parse(url) else mainFrame } as WebResourceRequest

    /**
     * Finds the object registered as "ShellApp" and invokes the first public method with that
     * name, so the tests need not know its class.
     */
    private fun bridge(method: String, vararg args: Any): Any? = shadowOf(web).getJavascriptInterface("ShellApp")
        .let { o -> o.javaClass.methods.first { it.name == method }.invoke(o, *args) }

    /** Opens the page's file chooser and returns the answers its callback gets. */
    private fun choose(vararg accept: String): List<Array<Uri>?> {
        // This collects every value the callback receives, so a test can check both how many
        // answers arrived and what they held.
        val got = mutableListOf<Array<Uri>?>()
        shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { got.add(it) }, object : FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf(*accept)
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        })
        return got
    }

    @Test fun launchLoadsHomeWithScriptStorageAndShellUserAgent() {
        assertEquals(home, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertTrue(web.settings.userAgentString.endsWith(" AcmeShellAndroid/1.0.200"))
    }

    @Test fun ownLinksStayAndOthersOpenExternally() {
        for (url in listOf("file:///android_asset/offline.html", home + "page"))
            assertFalse(url, client.shouldOverrideUrlLoading(web, request(url)))
        val host = Uri.parse(home).host
        // A foreign host, a subdomain of the home host and the home host over plain http must all
        // leave the app through ACTION_VIEW.
        for (url in listOf("https://other.example/", "https://sub.$host/", "http://$host/")) {
            assertTrue(url, client.shouldOverrideUrlLoading(web, request(url)))
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
        // The sign-in URL is consumed without starting anything and shows a toast instead.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://accounts.google.com/signin")))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Google sign-in"))
        // After this call, a start that no installed activity resolves fails in Robolectric, so an
        // unknown scheme must still return true without crashing.
        shadowOf(activity.application).checkActivities(true) // no installed app handles the link
        assertTrue(client.shouldOverrideUrlLoading(web, request("unknownscheme:x")))
    }

    @Test fun failedMainFrameShowsOfflinePageWhoseRetryLoadsHome() {
        val offline = "file:///android_asset/offline.html"
        assertTrue(activity.assets.open("offline.html").reader().readText().contains("ShellApp.retry()"))
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "unreachable"
        }
        // A failed subresource (mainFrame false) leaves home as the last loaded URL. Only a
        // main-frame failure swaps in the offline page.
        client.onReceivedError(web, request(home + "app.js", mainFrame = false), error)
        assertEquals(home, shadowOf(web).lastLoadedUrl)
        client.onReceivedError(web, request(home), error)
        assertEquals(offline, shadowOf(web).lastLoadedUrl)
        bridge("retry")
        assertEquals(home, shadowOf(web).lastLoadedUrl)
    }

    @Test fun pullRefreshesUnlessThePageIsScrolled() {
        // The refresh listener has no public getter, so the private mListener field is read and
        // fired as a pull would fire it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, shadowOf(web).reloadInvocations)

        // Any finished page stops the spinner. The scroll-reporting script is injected for the
        // served page but not for the offline asset.
        layout.isRefreshing = true
        client.onPageFinished(web, "file:///android_asset/offline.html")
        assertFalse(layout.isRefreshing)
        assertNull(shadowOf(web).lastEvaluatedJavascript)
        client.onPageFinished(web, home)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("ShellApp.setScrolled"))

        // canChildScrollUp follows the page's setScrolled report, and a new page start resets it
        // to false.
        assertFalse(layout.canChildScrollUp())
        bridge("setScrolled", true)
        assertTrue(layout.canChildScrollUp())
        client.onPageStarted(web, home, null)
        assertFalse(layout.canChildScrollUp())
    }

    @Test fun fileChooserAnswersThePageOnce() {
        val first = choose("", "image/*")
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("image/*", picker.type)
        val data = Intent().apply {
            clipData = ClipData.newRawUri(null, Uri.parse("content://f/1")).apply { addItem(ClipData.Item(Uri.parse("content://f/2"))) }
        }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, data)
        val unanswered = choose()
        // Both ClipData items reach the first callback in order, as one array.
        assertArrayEquals(arrayOf(Uri.parse("content://f/1"), Uri.parse("content://f/2")), first.single())
        assertEquals("*/*", shadowOf(activity).nextStartedActivityForResult.intent.type)
        // Opening this chooser while unanswered is still pending answers that one with null, so
        // each callback receives exactly one value.
        val second = choose()
        assertEquals(listOf<Array<Uri>?>(null), unanswered)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // A cancelled picker answers with an empty array rather than null.
        assertEquals(0, second.single()!!.size)
    }

    @Test fun backGoesThroughHistoryThenFinishes() {
        shadowOf(web).pushEntryToHistory(home)
        shadowOf(web).pushEntryToHistory(home + "page")
        // With two history entries, the first back press calls goBack. The second press finds no
        // history left and finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test fun recreationRestoresHistoryInsteadOfLoadingHome() {
        shadowOf(web).pushEntryToHistory(home + "page")
        val saved = Bundle().also { controller.saveInstanceState(it) }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup(saved)
        // The rebuilt activity restores the saved history rather than loading home.
        assertEquals(home + "page", shadowOf(web).lastLoadedUrl)
    }

    @Test fun layoutIsPaddedForBarsCutoutAndKeyboard() {
        // Each side of the padding takes the largest inset of the three types: left 30 from the
        // cutout, top 40 from the bars, and bottom 300 from the keyboard over the bars' 20.
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 40, 0, 20))
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(30, 0, 0, 0))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300)).build()
        ViewCompat.dispatchApplyWindowInsets(layout, insets)
        assertEquals(listOf(30, 40, 0, 300), listOf(layout.paddingLeft, layout.paddingTop, layout.paddingRight, layout.paddingBottom))
    }

    @Test fun bridgeGivesServerAndName() {
        assertEquals(home, bridge("server"))
        assertEquals(BuildConfig.APP_NAME, bridge("name"))
    }
}
