/*
 * Checks DalviRexMessagingService and the route from a notification into MainActivity. service()
 * does the host's Firebase setup before building the service. The token test points the app at a
 * MockWebServer through Host.withServer and inspects the requests it receives. The other tests
 * feed data messages to onMessageReceived and read the posted notifications, or launch the
 * activity with the chat id extra those notifications carry.
 */
package ru.dalvirex.android

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** FCM can't be reached from here, so these tests do its part: they call the service's callbacks as FCM would. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private fun service(): DalviRexMessagingService {
        // Firebase has to be initialised, as at process start, before the service is created.
        Host.startProcess()
        return Robolectric.buildService(DalviRexMessagingService::class.java).create().get()
    }

    @Test
    fun registersPushToken() {
        MockWebServer().use { server ->
            repeat(2) { server.enqueue(MockResponse().setBody("{\"ok\":true}")) }
            Host.withServer(server.url("/").toString().removeSuffix("/")) {
                val service = service()
                service.onNewToken("first")
                assertEquals("first", Host.preferences().getString("fcm_token", null))
                // Without a stored access token the new token is only kept in preferences; no
                // request arrives within a second.
                assertNull(server.takeRequest(1, TimeUnit.SECONDS))

                Host.preferences().edit().putString("access", "access-token").apply()
                service.onNewToken("second")
                // onDeletedMessages sends the stored token again, so two identical PUTs arrive,
                // each with token second and the stored access token.
                service.onDeletedMessages()
                repeat(2) {
                    val request = server.takeRequest(5, TimeUnit.SECONDS)!!
                    assertEquals("PUT /v1/devices/push-token", "${request.method} ${request.path}")
                    assertEquals("Bearer access-token", request.getHeader("Authorization"))
                    assertEquals("{\"token\":\"second\",\"platform\":\"android\"}", request.body.readUtf8())
                }
            }
        }
    }

    @Test
    fun signInAsksForNotifications() {
        val activity = Host.signedIn(Host.register("Дина"), "Ваши чаты")
        // Reaching the chat list after sign-in must have requested the notification permission.
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun showsNotification() {
        val service = service()
        val notifications = shadowOf(service.getSystemService(NotificationManager::class.java))
        fun receive(id: String, data: Map<String, String>) = service.onMessageReceived(RemoteMessage.Builder("app").setMessageId(id).setData(data).build())
        receive("m1", mapOf("chatId" to "c1", "title" to "Аня", "body" to "привет"))
        receive("m2", mapOf("chatId" to "c2"))
        receive("m3", mapOf("title" to "без чата"))
        // Only messages with a chatId are shown: m3 has none, so two notifications are posted.
        assertEquals(2, notifications.size())
        // Each notification's id is its message id's hashCode, so m1 and m2 are looked up that
        // way.
        val first = notifications.getNotification("m1".hashCode())
        val second = notifications.getNotification("m2".hashCode())
        assertEquals(listOf("messages", "Аня", "привет"), listOf(first.channelId, first.extras.getString(Notification.EXTRA_TITLE), first.extras.getString(Notification.EXTRA_TEXT)))
        // A message without title and body falls back to the default title and text.
        assertEquals(listOf("Гаражный чат", "Новое сообщение"), listOf(second.extras.getString(Notification.EXTRA_TITLE), second.extras.getString(Notification.EXTRA_TEXT)))
        val intent = shadowOf(first.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // Tapping the notification starts MainActivity with the chat id in EXTRA_CHAT_ID.
        assertEquals("c1", intent.getStringExtra(MainActivity.EXTRA_CHAT_ID))
    }

    @Test
    fun opensChatFromNotification() {
        val ann = Host.register("Аня")
        val chat = Host.directChat(ann, Host.register("Боря"))
        Host.post(ann, chat, "из уведомления")
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra(MainActivity.EXTRA_CHAT_ID, chat.id)
        // Launching with the extra opens that chat directly, its history on screen.
        val activity = Host.signedIn(ann, "Боря", "из уведомления", intent = intent)
        activity.onBackPressed()
        // Back from the opened chat leads to the list with Ann's own last message.
        Host.idleUntil { "Вы: из уведомления" in Host.texts(activity) }
        // The same intent delivered to the running activity opens the chat again.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent)
        Host.idleUntil { "Боря" in Host.texts(activity) && "из уведомления" in Host.texts(activity) }
    }
}
