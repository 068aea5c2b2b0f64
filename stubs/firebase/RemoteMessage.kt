// Stand-in for Firebase Cloud Messaging's RemoteMessage: a push message's data.
package com.google.firebase.messaging

/**
 * Holds only data; Firebase's also carries notification, sender and message ID.
 */
class RemoteMessage(val data: Map<String, String>)
