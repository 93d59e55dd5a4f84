package ru.dalvirex.android

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import java.util.UUID
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The host's part of a run (what Android does at process start) and what a person does on the screen: read it,
 * type, click. Tests reach the stand-in server through the gar.server setting.
 */
object Host {
    val api: GarApi = Retrofit.Builder().baseUrl("${MainActivity.server}/v1/").addConverterFactory(GsonConverterFactory.create()).build().create(GarApi::class.java)

    /** Android creates FirebaseInitProvider at process start; Robolectric does not. */
    fun startProcess() {
        FirebaseApp.clearInstancesForTest()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "ru.dalvirex.android.firebaseinitprovider")
    }

    fun launch(intent: Intent? = null): MainActivity {
        startProcess()
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /** Launches with a stored session, as after an earlier sign-in, and waits for the expected texts. */
    fun signedIn(tokens: Tokens, vararg expected: String, intent: Intent? = null): MainActivity {
        preferences().edit().putString("refresh", tokens.refreshToken).apply()
        return launch(intent).also { activity -> idleUntil { texts(activity).containsAll(expected.toList()) } }
    }

    fun preferences() = RuntimeEnvironment.getApplication().getSharedPreferences("gar_chat_session", Context.MODE_PRIVATE)

    fun register(name: String): Tokens = api.register(Registration("${UUID.randomUUID()}@test.local", "password1", name)).execute().body()!!

    fun bearer(tokens: Tokens) = "Bearer ${tokens.accessToken}"

    fun directChat(from: Tokens, to: Tokens): Chat = api.createDirectChat(bearer(from), DirectChatRequest(to.user.id)).execute().body()!!

    fun post(from: Tokens, chat: Chat, content: String): Message = api.send(bearer(from), chat.id, NewMessage(content)).execute().body()!!

    /** Runs block with the gar.server setting pointing at url. */
    fun <T> withServer(url: String, block: () -> T): T {
        val setting = System.getProperty("gar.server")
        System.setProperty("gar.server", url)
        try { return block() } finally { System.setProperty("gar.server", setting) }
    }

    /** Runs the main looper's due work (its clock stands still) until done() holds. */
    fun idleUntil(seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Lets a request that must not be made have its chance to reach the server. */
    fun settle() = repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    /** The views of the activity, or of the dialog that is showing. */
    fun views(activity: MainActivity): List<View> {
        val root = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: activity.window.decorView
        fun walk(view: View): List<View> = listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { walk(view.getChildAt(it)) } else emptyList()
        return walk(root).filter { it.isShown }
    }

    fun texts(activity: MainActivity) = views(activity).filterIsInstance<TextView>().map { it.text.toString() }

    fun view(activity: MainActivity, text: String) = views(activity).filterIsInstance<TextView>().first { it.text.toString() == text }

    /** Clicks the view with that text, or the nearest ancestor that listens for clicks. */
    fun click(activity: MainActivity, text: String) {
        var target: View = view(activity, text)
        while (!target.hasOnClickListeners()) target = target.parent as View
        check(target.performClick())
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun type(activity: MainActivity, hint: String, value: String) = views(activity).filterIsInstance<EditText>().first { it.hint == hint }.setText(value)

    fun toast(): String? = ShadowToast.getTextOfLatestToast()
}
