/*
 * Handles push tokens and data messages from Firebase Cloud Messaging. A new token is saved to
 * shared preferences and sent to the server through GarApi, but only when an access token is
 * stored there; onDeletedMessages resends the saved token the same way. Each data message with a
 * chatId becomes a high-priority notification that opens MainActivity on that chat, with an avatar
 * fetched over the network when a URL is given.
 */
package ru.dalvirex.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.net.URL
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class DalviRexMessagingService : FirebaseMessagingService() {
    override fun onNewToken(value: String) {
        val preferences = getSharedPreferences("gar_chat_session", MODE_PRIVATE)
        // The token is stored first so onDeletedMessages can resend it later, even when register
        // returns early for lack of an access token.
        preferences.edit().putString("fcm_token", value).apply()
        register(value)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Messages without a chatId are dropped, since the notification would have no chat to
        // open.
        val chatId = message.data["chatId"] ?: return
        val title = message.data["title"] ?: "Гаражный чат"
        val body = message.data["body"] ?: "Новое сообщение"
        val avatar = loadAvatar(message.data["avatarUrl"])
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating the channel on every message is allowed; Android keeps an existing channel's
        // settings as the user changed them.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Сообщения",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Новые сообщения в чатах"
            enableVibration(true)
            vibrationPattern = longArrayOf(0, 140)
        }
        manager.createNotificationChannel(channel)
        val intent = Intent(this, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_CHAT_ID, chatId)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The request code is the chat's hash, so each chat gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        val pending = PendingIntent.getActivity(
            this,
            chatId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Each message gets its own notification id; without a messageId, messages from the same
        // chat replace each other.
        val id = message.messageId?.hashCode() ?: chatId.hashCode()
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setVibrate(longArrayOf(0, 140))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
        if (avatar != null) notification.setLargeIcon(avatar)
        manager.notify(id, notification.build())
    }

    override fun onDeletedMessages() {
        val preferences = getSharedPreferences("gar_chat_session", MODE_PRIVATE)
        preferences.getString("fcm_token", null)?.let(::register)
    }

    private fun register(value: String) {
        val preferences = getSharedPreferences("gar_chat_session", MODE_PRIVATE)
        val access = preferences.getString("access", null) ?: return
        // A new Retrofit client is built on each call, against the v1 path under
        // MainActivity.server.
        val api = Retrofit.Builder()
            .baseUrl("${MainActivity.server}/v1/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(GarApi::class.java)
        api.registerPushToken("Bearer $access", PushTokenRequest(value))
            .enqueue(SilentCallback())
    }

    private fun loadAvatar(value: String?): Bitmap? {
        val path = value?.takeIf(String::isNotBlank) ?: return null
        // Relative paths are joined to the server with exactly one slash, so "/a.png" and "a.png"
        // both become server + "/a.png".
        val url = if (path.startsWith("http")) path else "${MainActivity.server}/" + path.removePrefix("/")
        // Any failure, including a 3.5-second connect or read timeout, yields null, and the
        // notification is then posted without a large icon.
        return try {
            val connection = URL(url).openConnection()
            connection.connectTimeout = 3500
            connection.readTimeout = 3500
            connection.getInputStream().use(BitmapFactory::decodeStream)
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        const val CHANNEL_ID = "messages"
    }
}
