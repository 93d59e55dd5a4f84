/*
 * Exercises the chat list, people search and the chat screen with two users per test, against the
 * live server. Server-side actions such as creating a chat, posting and marking read go through
 * Host's API helpers, while the signed-in user acts by clicking the activity. Tests then wait on
 * visible texts. The main looper's clock stands still unless a test moves it, which keeps polling
 * apart from realtime delivery.
 */
package ru.dalvirex.android

import android.os.Looper
import android.widget.EditText
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatsTest {
    /**
     * Appended to every name, so searches and assertions are unlikely to match users from other
     * runs.
     */
    private val tag = UUID.randomUUID().toString().take(8)
    /**
     * JUnit makes a new instance for each test method, so these initialisers register fresh users
     * for every test.
     */
    private val ann = Host.register("Аня $tag")
    private val bob = Host.register("Боря $tag")

    private fun MainActivity.texts() = Host.texts(this)

    @Test
    fun chatList() {
        val chat = Host.directChat(ann, bob)
        Host.post(ann, chat, "привет")
        // Bob sees the chat under Ann's name, her last message prefixed with her name, and an
        // unread count of 1.
        val activity = Host.signedIn(bob, "Аня $tag", "Аня $tag: привет", "1")
        Host.post(bob, chat, "ответ")
        Host.click(activity, "↻")
        // After the reload, Bob's own last message carries the you-prefix instead of his name.
        Host.idleUntil { "Вы: ответ" in activity.texts() }
        // A list that comes back after the user has left it leaves the new screen alone.
        Host.view(activity, "↻").performClick(); Host.click(activity, "Профиль"); repeat(4) { Host.settle() }
        // performClick does not idle the looper, so the list reply arrives only during the settles
        // after the profile opened; the profile must stay on screen, untouched by that reply.
        assertTrue("Сохранить имя" in activity.texts() && "Вы: ответ" !in activity.texts())

        // A user with no chats gets the empty-list hint and none of the other users' list rows.
        val empty = Host.signedIn(Host.register("Вася $tag"), "Пока нет чатов. Создайте групповой чат в web- или Windows-клиенте.")
        assertFalse("Вы: ответ" in empty.texts())
    }

    @Test
    fun findPeopleAndWrite() {
        val activity = Host.signedIn(ann, "Ваши чаты")
        Host.click(activity, "Найти")
        val hint = "Введите имя, минимум 2 символа"
        Host.type(activity, hint, "Б"); Host.click(activity, "Найти"); Host.settle()
        // One letter is below the two-character minimum, so the search is refused locally and
        // neither a result row nor the empty-result text appears.
        assertEquals("Введите минимум 2 символа", Host.toast())
        assertTrue(Host.texts(activity).none { it == "Никого не найдено" || it == "Написать" })

        Host.type(activity, hint, "нет-такого $tag"); Host.click(activity, "Найти")
        Host.idleUntil { "Никого не найдено" in activity.texts() }
        Host.type(activity, hint, tag); Host.click(activity, "Найти")
        Host.idleUntil { "Боря $tag" in activity.texts() }
        // The tag appears in both names, yet the signed-in user must not be offered as a result.
        assertFalse("Аня $tag" in activity.texts())
        Host.click(activity, "Написать")
        // The write button opens the chat screen: the list heading is gone, the partner's name is
        // shown and the message field is present.
        Host.idleUntil { "Ваши чаты" !in activity.texts() && "Боря $tag" in activity.texts() && "Сообщение" in Host.views(activity).filterIsInstance<EditText>().map { it.hint } }
    }

    @Test
    fun openChat() {
        val chat = Host.directChat(ann, bob)
        Host.post(ann, chat, "раз")
        Host.post(bob, chat, "два")
        // Ann's list shows Bob's reply as the last message, with one unread.
        val activity = Host.signedIn(ann, "Боря $tag: два", "1")
        Host.click(activity, "Боря $tag")
        Host.idleUntil { "два" in activity.texts() }
        val history = listOf("Вы", "раз", "✓ Отправлено", "Боря $tag", "два")
        // dropWhile skips the header views before Ann's first item; her message carries a sent
        // mark, Bob's does not.
        assertEquals(history, activity.texts().dropWhile { it != "Вы" }.take(5))

        // Bob reads the chat through the API; after going back, the reloaded list has no unread
        // count and reopening shows Ann's message as read.
        Host.api.markRead(Host.bearer(bob), chat.id).execute()
        activity.onBackPressed()
        Host.idleUntil { "Боря $tag: два" in activity.texts() }
        assertFalse("1" in activity.texts())
        Host.click(activity, "Боря $tag")
        Host.idleUntil { "✓✓ Прочитано" in activity.texts() }

        // Only the poll sees a renamed author: no realtime event tells of it.
        Host.api.updateProfile(Host.bearer(bob), ProfileUpdate("Борис $tag")).execute()
        Host.settle()
        // settle does not move the main looper's clock, so no poll has run yet and the old name
        // remains.
        assertFalse("Борис $tag" in activity.texts())
        // Moving the clock three seconds forward lets a poll that falls due in that time run and
        // reload the history with the new name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        Host.idleUntil { "Борис $tag" in activity.texts() }
    }

    @Test
    fun sendMessage() {
        val chat = Host.directChat(ann, bob)
        val activity = Host.signedIn(ann, "Боря $tag")
        Host.click(activity, "Боря $tag"); Host.settle()
        Host.type(activity, "Сообщение", "   "); Host.click(activity, "➤"); Host.settle()
        // A message of only spaces is never sent: the server holds no messages for the chat.
        assertTrue(Host.api.messages(Host.bearer(ann), chat.id).execute().body()!!.isEmpty())

        Host.type(activity, "Сообщение", "  здравствуй  "); Host.click(activity, "➤")
        // The input field is emptied once the send completes.
        Host.idleUntil { Host.views(activity).filterIsInstance<EditText>().single().text.isEmpty() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        Host.idleUntil { "здравствуй" in activity.texts() }
        // The surrounding spaces are trimmed, so the server stores just the word.
        assertEquals("здравствуй", Host.api.messages(Host.bearer(ann), chat.id).execute().body()!!.single().content)
    }

    @Test
    fun realtimeShowsNewMessage() {
        val chat = Host.directChat(ann, bob)
        val activity = Host.signedIn(ann, "Боря $tag")
        Host.click(activity, "Боря $tag")
        // Time for the socket to connect and subscribe; the main looper's clock stands still, so no poll runs.
        repeat(4) { Host.settle() }
        Host.post(bob, chat, "по сокету")
        // With the clock standing still, only a realtime event can bring this text to the screen.
        Host.idleUntil { "по сокету" in activity.texts() }
    }

    @Test
    fun backReturnsToList() {
        Host.directChat(ann, bob)
        val activity = Host.signedIn(ann, "Боря $tag")
        Host.click(activity, "Боря $tag")
        Host.idleUntil { "Ваши чаты" !in activity.texts() }
        // The on-screen back arrow returns to the list; the second half checks that the system
        // back does the same.
        Host.click(activity, "‹")
        Host.idleUntil { "Боря $tag" in activity.texts() && "Ваши чаты" in activity.texts() }
        Host.click(activity, "Боря $tag")
        Host.idleUntil { "Ваши чаты" !in activity.texts() }
        activity.onBackPressed()
        Host.idleUntil { "Ваши чаты" in activity.texts() }
    }
}
