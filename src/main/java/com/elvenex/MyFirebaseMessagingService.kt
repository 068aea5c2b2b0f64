/*
 * Handles Firebase Cloud Messaging callbacks for the app. A refreshed token is posted to the same
 * save-token endpoint MainActivity uses, along with the user id that MainActivity stored in the
 * "fast" preferences. A data message becomes a notification that opens MainActivity when tapped.
 * All notifications share one channel and one id, so each new message replaces the one shown
 * before.
 */
package com.elvenex

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * FCM calls this when it issues a new token. If no page has logged a user id yet, the id sent
     * is "0".
     */
    override fun onNewToken(token: String) {
        Log.d("aplog", "Refreshed token")
        sendRegistrationToServer(token)
    }

    @SuppressLint("BatteryLife")
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d("applog", "MessageReceved")
        val data = remoteMessage.data
        // Only data payloads are handled. A non-empty payload is expected to carry both the
        // "title" and "body" keys.
        if (data.isNotEmpty()) {
                 val title = data["title"]!!
                 val message = data["body"]!!
            sendNotification(message, title)

        }
    }
    @SuppressLint("IdleBatteryChargeAlerts","UnspecifiedImmutableFlag" )
    private fun sendNotification(messageBody: String, title: String) {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("isNotify", true)
        // The timestamp gives each intent different extras. With the fixed request code 123 and
        // FLAG_UPDATE_CURRENT, the one existing PendingIntent is updated to the latest extras.
        intent.putExtra("iddd", System.currentTimeMillis())
        val bigIcon: Bitmap = BitmapFactory.decodeResource(this.resources, R.drawable.aaa)
        // From Android 12 a PendingIntent must declare its mutability, so FLAG_MUTABLE is added
        // there. Older versions use FLAG_UPDATE_CURRENT alone.
        val pendingIntent: PendingIntent=if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
             PendingIntent.getActivity(this, 123, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)}
        else {
            PendingIntent.getActivity(this, 123, intent,
                PendingIntent.FLAG_UPDATE_CURRENT )
        }
        val channelId = "home"
        val defaultSoundUri =
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notificationBuilder =
            NotificationCompat.Builder(this, channelId)
                .setLargeIcon(bigIcon)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels exist from Android 8. Creating the "home" channel again on each
        // message does not reset an existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val mChannel = NotificationChannel(channelId, "Home", importance)
            notificationManager.createNotificationChannel(mChannel)
        }

       
        // Priority only matters before Android 8; from then on the channel's default importance
        // applies.
        notificationBuilder.priority = NotificationCompat.PRIORITY_HIGH
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.drawable.trans)
        } else {
            notificationBuilder.setSmallIcon(R.drawable.aaa)
        }
        // The fixed id 123 makes each new notification replace the previous one.
        notificationManager.notify(123, notificationBuilder.build())
    }
    /**
     * Same POST as MainActivity.sendRegistrationToServer, built from the service context. The
     * queue is stopped after the single response or error.
     */
    private fun sendRegistrationToServer(token: String) {
        val prefmessage =getSharedPreferences("fast", Context.MODE_PRIVATE)
        val queue = Volley.newRequestQueue(this)
        val url = "https://app-host.example/api/save_token"
        // Request a string response from the provided URL.
        val stringRequest: StringRequest = object : StringRequest(
            Method.POST,
            url,
            Response.Listener<String?> { response -> queue.stop() },
            Response.ErrorListener { error -> error.printStackTrace(); queue.stop() }
        ) {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["user_id"] = prefmessage.getString("user_id", "0")!!
                params["token"] = token
                return params
            }
        }
        queue.add(stringRequest)

    }

}
