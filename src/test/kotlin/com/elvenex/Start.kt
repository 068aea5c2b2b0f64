/*
 * Launches MainActivity under Robolectric as a manual run rather than a check: it prints the
 * loaded URL, feeds console lines from the console system property, then idles the main looper for
 * about three seconds so token posts can reach SaveTokenServer before its contents are printed.
 */
package com.elvenex

import android.os.Looper
import android.webkit.ConsoleMessage
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.SaveTokenServer

/** The start, not a test: MainActivity under Robolectric with stubs/, console lines from -Dconsole (see README). */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        // Touching SaveTokenServer runs its init, so the server is listening before the activity
        // can post to it.
        println("save_token stand-in up, holding ${SaveTokenServer.tokens}")
        val webView = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<WebView>(R.id.webview)
        println("WebView loaded ${shadowOf(webView).lastLoadedUrl}")
        // For example "userId:5|hello" gives two console messages; without the property nothing is
        // sent.
        System.getProperty("console")?.split("|")?.forEach {
            shadowOf(webView).webChromeClient.onConsoleMessage(ConsoleMessage(it, "", 0, ConsoleMessage.MessageLevel.LOG))
        }
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        println("save_token stand-in holds ${SaveTokenServer.tokens}")
    }
}
