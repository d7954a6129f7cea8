package com.selbelia.spring.data

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.selbelia.spring.BuildConfig
import com.selbelia.spring.MainActivity
import com.selbelia.spring.R
import java.net.HttpURLConnection
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SpringFirebaseMessagingService : FirebaseMessagingService() {
    private companion object {
        const val CHANNEL_ID = "spring_notifications"

        /**
         * Kept in the companion so launched work is not tied to one service instance;
         * SupervisorJob stops one failed registration from cancelling later ones, and the handler
         * logs anything uncaught.
         */
        val tokenSyncScope = CoroutineScope(
            SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, exception ->
                Log.e("SpringFirebaseMessagingService", "FCM token refresh registration failed", exception)
            },
        )
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        
        val data = message.data
        val title = message.notification?.title ?: data["title"] ?: "Spring"
        val body = message.notification?.body ?: data["body"] ?: "You have a new notification"
        val targetType = data["target_type"].orEmpty()
        val targetId = data["target_id"].orEmpty()
        val notificationId = data["notification_id"].orEmpty()
        val avatarUrl = resolveThumbnailUrl(data["actor_avatar_url"])

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        // Runs on every message so the channel exists before posting on Android 8 and later.
        createChannel()

        // Deep link handled by MainActivity
        val uri = Uri.parse("spring://notification?target_type=${Uri.encode(targetType)}&target_id=${Uri.encode(targetId)}&notification_id=${Uri.encode(notificationId)}")

        val intent = Intent(this, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            this.data = uri
            // Reuse an existing MainActivity instead of stacking a new one
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        // The request code comes from the notification id, so different ids get separate pending
        // intents while a repeated id updates the existing one; every message without an id shares
        // code 0.
        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .setContentIntent(pendingIntent)

        // Optional avatar thumbnail
        downloadThumbnail(avatarUrl)?.let { avatarBitmap ->
            builder.setLargeIcon(avatarBitmap)
        }

        val notification = builder.build()

        val manager = NotificationManagerCompat.from(this)
        // When the user has turned notifications off for the app, the built notification is
        // dropped.
        if (manager.areNotificationsEnabled()) {
            // A repeated notification_id replaces the shown notification; without one, messages
            // sharing a title replace each other.
            val notifId = if (notificationId.isNotBlank()) notificationId.hashCode() else title.hashCode()
            manager.notify(notifId, notification)
        }
    }

    private fun resolveThumbnailUrl(url: String?): String? {
        if (url.isNullOrBlank()) return null
        // Other values are returned unchanged; a relative URL not under "/v1/" makes toURL throw
        // in downloadThumbnail, so no icon is shown.
        if (url.startsWith("/v1/")) return java.net.URI(BuildConfig.API_BASE_URL).resolve(url).toString()
        return url
    }

    private fun downloadThumbnail(url: String?): Bitmap? {
        if (url.isNullOrBlank()) return null
        var connection: HttpURLConnection? = null
        return try {
            // A URL whose connection is not HTTP, such as a file URL, returns null here.
            connection = java.net.URI(url).toURL().openConnection() as? HttpURLConnection ?: return null
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.requestMethod = "GET"
            // Anything other than 200, a timeout after 5 seconds or any thrown exception yields
            // null, and the notification is posted without a large icon.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                null
            } else {
                // decodeStream returns null when the bytes are not a decodable image.
                connection.inputStream.use { BitmapFactory.decodeStream(it) }
            }
        } catch (_: Exception) {
            null
        } finally {
            connection?.disconnect()
        }
    }

    private fun createChannel() {
        // Notification channels only exist from API 26; earlier versions post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val channel = NotificationChannel(
            CHANNEL_ID,
            "Spring notifications",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Social alerts and activity from Spring"
        }
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    /**
     * Registers a refreshed FCM token with the backend while a session is signed in.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // A new repository is built per call, and the token is registered only when the stored
        // session has a non-blank access token.
        val repository = SpringBackendRepository(applicationContext)
        val session = repository.session
        if (session.accessToken.isNullOrBlank()) return

        // The launch lets onNewToken return without waiting for the network call.
        tokenSyncScope.launch {
            repository.registerFcmToken(token)
        }
    }
}
