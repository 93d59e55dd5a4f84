/*
 * Drives the sign-in screen as a person would, against the live server behind Host.api. Each test
 * fills the three fields, clicks a button, then reads toasts, on-screen texts and the session
 * preferences. Emails come from a random UUID, so each run registers fresh accounts. The last two
 * tests follow the stored refresh token: how launching with it rotates or drops it, and how a 401
 * on a signed-in screen is renewed.
 */
package ru.dalvirex.android

import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Sets all three fields on every call, so values from an earlier round never carry over; name
     * defaults to empty because signing in needs no name.
     */
    private fun fill(activity: MainActivity, email: String, password: String, name: String = "") {
        Host.type(activity, "Почта", email); Host.type(activity, "Пароль", password); Host.type(activity, "Имя для регистрации", name)
    }

    @Test
    fun register() {
        val activity = Host.launch()
        val email = "${UUID.randomUUID()}@test.local"
        // Each pair is one invalid form and the toast it must produce: a blank name, a blank
        // email, and a seven-character password, one short of the eight the message asks for.
        for ((values, message) in listOf(
            listOf(email, "password1", " ") to "Укажите имя для регистрации",
            listOf(" ", "password1", "Аня") to "Укажите почту",
            listOf(email, "passwor", "Аня") to "Пароль должен содержать минимум 8 символов",
        )) {
            fill(activity, values[0], values[1], values[2]); Host.click(activity, "Зарегистрироваться")
            // A request would end in a toast of the server's answer.
            Host.settle()
            // Read once rather than awaited, so a request that went out and toasted a server reply
            // during the settle fails the comparison.
            assertEquals(message, Host.toast())
        }
        fill(activity, "no-at-sign", "password1", "Аня"); Host.click(activity, "Зарегистрироваться")
        // Awaited with idleUntil rather than read right away, because this toast may arrive only
        // after a network reply.
        Host.idleUntil { Host.toast() == "Проверьте почту, пароль (8+ символов) и имя" }
        fill(activity, email, "password1", "Аня"); Host.click(activity, "Зарегистрироваться")
        Host.idleUntil { "Ваши чаты" in Host.texts(activity) }
        // A successful registration leaves a refresh token behind, which later launches restore
        // from.
        assertTrue(Host.preferences().contains("refresh"))

        // Clearing the preferences ends the session locally, so a new launch shows the form again;
        // the same email then gets the server's 409 in the login error toast.
        Host.preferences().edit().clear().apply()
        val again = Host.launch()
        fill(again, email, "password1", "Аня"); Host.click(again, "Зарегистрироваться")
        Host.idleUntil { Host.toast() == "Ошибка входа: 409" }
    }

    @Test
    fun login() {
        val email = "${UUID.randomUUID()}@test.local"
        // The account is made through the API, so only the login button is exercised here.
        Host.api.register(Registration(email, "password1", "Борис")).execute()
        val activity = Host.launch()
        // password2 differs from the registered password1, so the server answers 401 and the toast
        // carries that code.
        fill(activity, email, "password2"); Host.click(activity, "Войти")
        Host.idleUntil { Host.toast() == "Ошибка входа: 401" }
        fill(activity, email, "password1"); Host.click(activity, "Войти")
        Host.idleUntil { "Ваши чаты" in Host.texts(activity) }
    }

    @Test
    fun restoreOnLaunch() {
        val tokens = Host.register("Вера")
        Host.signedIn(tokens, "Ваши чаты")
        // Restoring the session on launch traded the given refresh token for a new one, so the
        // stored value differs from what register returned.
        assertNotEquals(tokens.refreshToken, Host.preferences().getString("refresh", null))

        // The first launch used that refresh token up, so the server refuses it now.
        val activity = Host.signedIn(tokens, "Войти")
        // A refused restore removes the stored refresh token and leaves the sign-in form, register
        // button included, on screen.
        assertNull(Host.preferences().getString("refresh", null))
        assertTrue("Зарегистрироваться" in Host.texts(activity))
    }

    @Test
    fun renewExpiredAccessToken() {
        val activity = Host.signedIn(Host.register("Глеб"), "Пока нет чатов. Создайте групповой чат в web- или Windows-клиенте.")
        val refresh = Host.preferences().getString("refresh", null)
        // A spoiled access token makes the refresh request answer 401, which SessionAuthenticator
        // handles by exchanging the stored refresh token.
        activity.token = "expired"
        Host.click(activity, "↻")
        // SessionAuthenticator sets activity.token on OkHttp's thread, so the loop polls until the
        // value changes.
        Host.idleUntil { activity.token != "expired" }
        Host.settle()
        // No toast means the retried request succeeded; both stored tokens must now be the new
        // pair.
        assertEquals(null, Host.toast())
        assertNotEquals(refresh, Host.preferences().getString("refresh", null))
        assertEquals(activity.token, Host.preferences().getString("access", null))

        // A refused refresh leaves the 401.
        activity.token = "expired"
        // The server never issued this value, so refresh yields no body, authenticate returns null
        // and the 401 surfaces as the error toast.
        Host.preferences().edit().putString("refresh", "refused").apply()
        Host.click(activity, "↻")
        Host.idleUntil { Host.toast() == "Ошибка: 401" }
    }
}
