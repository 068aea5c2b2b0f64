/*
 * Drives MainActivity under Robolectric and checks its WebView from outside: settings and first
 * URL, pull-to-refresh, which links leave the app, the back key, the file chooser, topic
 * subscription and a console line carrying a user id. The page shadow exposes the clients the
 * activity installed, so tests call shouldOverrideUrlLoading, onShowFileChooser and
 * onConsoleMessage directly instead of running a page. Failed launches are simulated with
 * checkActivities(true) and read back as toasts.
 */
package com.elvenex

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.WebSettingsCompat
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

const val HOME = "https://app-host.example/app"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new test instance per test, so this lazy property builds a fresh activity on
     * first use; setup() runs create, start and resume, so clients and first URL are already in
     * place.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val webView by lazy { activity.findViewById<WebView>(R.id.webview) }
    private val page by lazy { shadowOf(webView) }

    private object Params : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }

    @Test
    fun opensTheSite() {
        val settings = webView.settings
        assertEquals(R.id.swipto, (webView.parent as SwipeRefreshLayout).id)
        assertTrue(settings.javaScriptEnabled && settings.allowContentAccess && settings.domStorageEnabled)
        assertTrue(WebSettingsCompat.isAlgorithmicDarkeningAllowed(settings))
        assertEquals(HOME, page.lastLoadedUrl)
    }

    @Test
    fun refreshReloadsHomeAndFinishedPageStopsSpinner() {
        val swipe = webView.parent as SwipeRefreshLayout
        // SwipeRefreshLayout has no getter for its listener, so reflection reads the private
        // mListener field; renaming that field in androidx breaks this test.
        val onRefresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        // Leaving home first makes the later check prove that refresh loads HOME, not merely the
        // current page again.
        webView.loadUrl("https://app-host.example/other")
        swipe.isRefreshing = true
        (onRefresh.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(HOME, page.lastLoadedUrl)
        page.webViewClient.onPageFinished(webView, HOME)
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun outsideLinksOpenOutsideAndHttpsStays() {
        // intent:// opens as the intent it describes
        for (url in listOf("tel:123", "whatsapp://send?text=hi", "intent://scan/#Intent;scheme=zxing;end", "http://app-host.example/x")) {
            assertTrue(page.webViewClient.shouldOverrideUrlLoading(webView, url))
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to url.replace("intent", "zxing").substringBefore("#"), opened.action to opened.dataString)
        }
        assertFalse(page.webViewClient.shouldOverrideUrlLoading(webView, "https://app-host.example/page"))
        assertNull(shadowOf(activity).nextStartedActivity)
        // Robolectric now throws ActivityNotFoundException for intents nothing resolves, so tel:
        // still counts as handled but must end in a toast, not a crash.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(page.webViewClient.shouldOverrideUrlLoading(webView, "tel:123"))
        assertEquals("Cannot open link", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backGoesBackInWebViewElseActivity() {
        val press = { listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { activity.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) } }
        // Two entries let the first press go back; Robolectric's goBack drops an entry, so the
        // second press finds no history and must finish without another goBack.
        page.pushEntryToHistory(HOME)
        page.pushEntryToHistory("https://app-host.example/next")
        press()
        assertEquals(1, page.goBackInvocations)
        assertFalse(activity.isFinishing)
        press()
        assertEquals(1, page.goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fileChooserHandsResultToPageOnce() {
        val first = mutableListOf<List<Uri>?>()
        val second = mutableListOf<List<Uri>?>()
        // Opening a second chooser while one is pending must answer the first callback with null,
        // the WebView's cancel, leaving only the second waiting.
        assertTrue(page.webChromeClient.onShowFileChooser(webView, { first.add(it?.toList()) }, Params))
        assertTrue(page.webChromeClient.onShowFileChooser(webView, { second.add(it?.toList()) }, Params))
        assertEquals(listOf(null), first)
        assertEquals(100, shadowOf(activity).nextStartedActivityForResult.requestCode)
        val file = Uri.parse("content://files/1")
        // Delivering the result twice checks the callback is dropped after use: second must hold
        // exactly one list, the Intent's data Uri.
        repeat(2) { shadowOf(activity).callOnActivityResult(100, Activity.RESULT_OK, Intent().setData(file)) }
        assertEquals(listOf(listOf(file)), second)
    }

    @Test
    fun noChooserAppGivesToast() {
        shadowOf(activity.application).checkActivities(true)
        assertFalse(page.webChromeClient.onShowFileChooser(webView, {}, Params))
        assertEquals("Cannot open file chooser", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun subscribesToTopicsAndLogsIt() {
        // getInstance() returns one shared instance whose topic set outlives a test, so it is
        // emptied before the activity exists.
        FirebaseMessaging.getInstance().topics.clear()
        activity
        // Callbacks posted to the main looper run only when it idles, including whatever writes
        // the log line.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(setOf("weather", "notify"), FirebaseMessaging.getInstance().topics)
        assertTrue(ShadowLog.getLogsForTag("applog").any { it.msg == "subscribed" })
    }

    @Test
    fun consoleUserIdStoresItAndSendsTokenToSite() {
        page.webChromeClient.onConsoleMessage(ConsoleMessage("userId:42", "", 1, ConsoleMessage.MessageLevel.LOG))
        assertEquals("42", activity.getSharedPreferences("fast", Context.MODE_PRIVATE).getString("user_id", null))
        // The token reaches SaveTokenServer asynchronously, so awaitSaved polls instead of
        // asserting at once.
        awaitSaved("42", FirebaseMessaging.getInstance().token.result)
    }
}
