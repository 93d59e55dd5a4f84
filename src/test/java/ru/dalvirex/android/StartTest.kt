/*
 * Covers the first screen. With nothing stored, the sign-in form shows. With a stored refresh
 * token, a restore message shows first; if the server closes the connection without an answer, the
 * screen falls back to the form, shows a restore-failed toast and keeps the stored token.
 */
package ru.dalvirex.android

import android.widget.Button
import android.widget.EditText
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun withoutSessionShowsLogin() {
        val views = Host.views(Host.launch())
        // Exactly three fields and two buttons, in this order.
        assertEquals(listOf("Почта", "Пароль", "Имя для регистрации"), views.filterIsInstance<EditText>().map { it.hint.toString() })
        assertEquals(listOf("Войти", "Зарегистрироваться"), views.filterIsInstance<Button>().map { it.text.toString() })
    }

    @Test
    fun storedSessionLoadsThenKeepsItWhenServerIsUnreachable() {
        Host.preferences().edit().putString("refresh", "stored").apply()
        // A server that takes the connection and closes it without an answer.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        Host.withServer("http://127.0.0.1:${server.localPort}") {
            val activity = Host.launch()
            // Checked before the connection is accepted, so the restore is still waiting for its
            // reply.
            assertTrue("Восстанавливаем сессию…" in Host.texts(activity))
            server.use { it.accept().close() }
            Host.idleUntil { "Войти" in Host.texts(activity) }
        }
        assertEquals("Не удалось восстановить сессию", Host.toast())
        // A refused restore drops the stored token, but this failed connection keeps it for the
        // next launch.
        assertEquals("stored", Host.preferences().getString("refresh", null))
    }
}
