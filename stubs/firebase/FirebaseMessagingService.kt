// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the push service calls
// onNewToken and onMessageReceived; it binds nothing.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
