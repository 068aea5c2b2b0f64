/*
 * Checks the push service: a message with empty data shows nothing, one with title and body shows
 * a notification that opens MainActivity, and each new token is posted with the stored user id or
 * "0". awaitSaved also serves MainActivityTest.
 */
package com.elvenex

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.SaveTokenServer

/** Runs the main looper until the save_token stand-in holds [token] for [userId]. */
fun awaitSaved(userId: String, token: String) {
    // The post is asynchronous, so each round idles the main looper for posted callbacks and
    // sleeps 50 ms, giving up after 15 s; the final assert then reports the token actually stored,
    // null if none.
    val deadline = System.currentTimeMillis() + 15_000
    // Comparing values rather than keys also keeps waiting while an older token for the same user
    // is still stored.
    while (SaveTokenServer.tokens[userId] != token && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
    assertEquals(token, SaveTokenServer.tokens[userId])
}

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    private val service by lazy { Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get() }

    @Test
    fun messageWithDataShowsNotificationAndWithoutNone() {
        val shown = shadowOf(service.getSystemService(NotificationManager::class.java))
        service.onMessageReceived(RemoteMessage(emptyMap()))
        assertTrue(shown.allNotifications.isEmpty())
        service.onMessageReceived(RemoteMessage(mapOf("title" to "Rain", "body" to "Take an umbrella")))
        val notification = shown.allNotifications.single()
        assertEquals("home", notification.channelId)
        assertEquals("Rain", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Take an umbrella", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertNotNull(notification.getLargeIcon())
        assertEquals(R.drawable.trans, notification.smallIcon.resId)
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertTrue(tap.getBooleanExtra("isNotify", false) && tap.hasExtra("iddd"))
    }

    @Test
    fun newTokenSendsStoredUserIdOrZero() {
        service.onNewToken("token-a")
        // No user_id is stored yet, so the token is expected under "0".
        awaitSaved("0", "token-a")
        // commit() writes synchronously, so the next onNewToken reads "7".
        service.getSharedPreferences("fast", Context.MODE_PRIVATE).edit().putString("user_id", "7").commit()
        service.onNewToken("token-b")
        awaitSaved("7", "token-b")
    }
}
