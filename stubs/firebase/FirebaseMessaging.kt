// Stand-in for Firebase Cloud Messaging's FirebaseMessaging, which needs Google Play services and Google's servers:
// it remembers the topics subscribed to and hands out a token of its own making, on the real Task.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    val topics: MutableSet<String> = LinkedHashSet()
    private val deviceToken = UUID.randomUUID().toString()

    /**
     * Done at once with a random UUID; Firebase's arrives later from its servers.
     */
    val token: Task<String> get() = Tasks.forResult(deviceToken)

    fun subscribeToTopic(topic: String): Task<Void> {
        topics.add(topic)
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
