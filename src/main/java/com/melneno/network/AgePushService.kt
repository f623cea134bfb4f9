/*
 * Receives push messages: each one queues a push refresh. A new token goes through
 * AgeSync.configureFirebase, which stores a changed token and queues a refresh.
 */
package com.melneno.network

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class AgePushService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        AgeSync.enqueue(this, push = true)
    }

    override fun onNewToken(token: String) {
        AgeSync.configureFirebase(this, null)
    }
}
