/*
 * A single-activity chat client that builds every screen in code inside one vertical root layout
 * and switches screens by clearing and refilling it. Login, registration and session refresh all
 * return Tokens; the access token and user id are copied into token and ownId, which later
 * requests send as "Bearer $token", and the refresh token is kept in the "gar_chat_session"
 * preferences. The thread screen combines a first fetch, a runnable posted 3 s later on the
 * main-looper handler, and a Socket.IO subscription whose events trigger a full resync. The screen
 * field records which screen is showing, so late callbacks and back presses can act on it. Push
 * setup creates a notification channel at start and registers a messaging token after each session
 * save and on resume.
 */
package ru.dalvirex.android

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URL
import kotlin.jvm.internal.Ref
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MainActivity : AppCompatActivity() {
    private lateinit var root: LinearLayout; private var socket: Socket? = null
    /**
     * Built once per activity instance with base URL server + "/v1/". Every interface call goes
     * through this OkHttp client with SessionAuthenticator, and Gson converts JSON bodies to the
     * model classes.
     */
    val api: GarApi = Retrofit.Builder().baseUrl("$server/v1/").client(OkHttpClient.Builder().authenticator(SessionAuthenticator(this)).build()).addConverterFactory(GsonConverterFactory.create()).build().create(GarApi::class.java)
    /**
     * An empty token means no session is active: onNewIntent and onResume check token.isNotEmpty()
     * before acting. ownId marks the user's own messages and excludes the user when naming a chat.
     */
    var token = ""; var ownId = ""; var currentUser: User? = null; private var screen = Screen.LOGIN
    /**
     * These profile views are kept in fields so onActivityResult and the upload callbacks can
     * update them after profileScreen returns. selectedAvatar is set only after a picked file
     * passes the type and size checks.
     */
    var avatarPreview: ImageView? = null; private var avatarUpload: Button? = null; private var avatarStatus: TextView? = null; private var selectedAvatar: Uri? = null
    /**
     * A chat id from the launching or newest intent. loadChats opens that chat once it appears in
     * a loaded list, then clears this field.
     */
    private var pendingChatId: String? = null
    /**
     * The poll runnable that is currently posted, kept so stopMessageUpdates can remove it from
     * the handler.
     */
    private var messagePollRunnable: Runnable? = null
    val messagePollHandler = Handler(Looper.getMainLooper())
    private enum class Screen { LOADING, LOGIN, CHATS, MESSAGES, PROFILE }

    /**
     * The deep-link id is read before any screen is built. Only the presence of the "refresh" key
     * is tested here; restoreSession reads the value again and falls back to login if it is null.
     */
    override fun onCreate(state: Bundle?) { super.onCreate(state); pendingChatId = intent.getStringExtra(EXTRA_CHAT_ID)
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(18), dp(16), dp(12)); setBackgroundColor(Color.rgb(16, 32, 35)) }
        setContentView(root); createNotificationChannel()
        if (getSharedPreferences("gar_chat_session", MODE_PRIVATE).contains("refresh")) { loadingScreen(); restoreSession() } else loginScreen()
    }

    /**
     * The result is truncated, not rounded. For example, at density 2.75, dp(16) = 44.0 gives 44
     * and dp(18) = 49.5 gives 49.
     */
    fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    fun rounded(color: Int, radius: Int = 16) = GradientDrawable().apply { setColor(color); cornerRadius = dp(radius).toFloat() }
    /**
     * Null or blank input returns null, and absolute http(s) URLs pass through unchanged. A
     * relative path is appended to server with exactly one slash, so "avatars/a.png" and
     * "/avatars/a.png" both become server + "/avatars/a.png".
     */
    private fun avatarUrl(value: String?): String? {
        if (value.isNullOrBlank()) return null
        if (value.startsWith("http://") || value.startsWith("https://")) return value
        return server + if (value.startsWith('/')) value else "/$value"
    }

    /**
     * The image is fetched on a new thread with 5 s connect and read timeouts, and the bitmap is
     * posted back to the UI thread. A failed connection or an undecodable stream is swallowed by
     * runCatching, leaving the view's current image in place.
     */
    private fun loadAvatar(view: ImageView, value: String?) {
        val source = avatarUrl(value) ?: return
        Thread {
            runCatching { URL(source).openConnection().apply { connectTimeout = 5000; readTimeout = 5000 }.getInputStream().use { stream -> BitmapFactory.decodeStream(stream)?.let { runOnUiThread { view.setImageBitmap(it) } } } }
        }.start()
    }

    fun text(value: String, size: Float = 16f) = TextView(this).apply { text = value; setTextSize(size); setTextColor(Color.rgb(234, 245, 242)); setPadding(0, dp(4), 0, dp(4)) }
    /**
     * With password = true the field uses a masked text input type; otherwise it keeps EditText's
     * default input type.
     */
    private fun input(hint: String, password: Boolean = false) = EditText(this).apply { setHint(hint); setHintTextColor(Color.rgb(146,170,165)); setTextColor(Color.rgb(236,249,246)); textSize = 16f; setPadding(dp(16),0,dp(16),0); minHeight = dp(52); background = rounded(Color.rgb(16,32,35),14).apply { setStroke(dp(1),Color.rgb(66,99,92)) }; if (password) inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
    fun button(label: String, action: () -> Unit) = Button(this).apply { text = label; textSize = 14f; setTextColor(Color.rgb(21,32,26)); typeface = Typeface.DEFAULT_BOLD; background = rounded(Color.rgb(185,232,72),12); minHeight = dp(44); setOnClickListener { action() } }
    /**
     * Each screen builder calls this before adding its own views, so the root only ever holds one
     * screen.
     */
    private fun clear() = root.removeAllViews()

    /**
     * This does not set token or ownId; every caller assigns them first. That order matters
     * because activatePush sends "Bearer $token" straight away.
     */
    private fun saveSession(tokens: Tokens) { currentUser = tokens.user; getSharedPreferences("gar_chat_session", MODE_PRIVATE).edit().putString("refresh", tokens.refreshToken).putString("access", tokens.accessToken).putString("user_id", tokens.user.id).apply(); activatePush() }
    /**
     * This removes every key in the session preferences, including the stored push token.
     */
    private fun clearSession() = getSharedPreferences("gar_chat_session", MODE_PRIVATE).edit().clear().apply()

    /**
     * Root gravity is centered only here; every other screen resets it to TOP.
     */
    private fun loadingScreen() { screen = Screen.LOADING; clear(); root.gravity = Gravity.CENTER
        root.addView(ProgressBar(this).apply { isIndeterminate = true }, LinearLayout.LayoutParams(dp(52), dp(52)))
        root.addView(text("Гаражный чат", 24f).apply { typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER })
        root.addView(text("Восстанавливаем сессию…", 14f).apply { gravity = Gravity.CENTER; setTextColor(Color.rgb(146,170,165)) })
    }

    /**
     * On a successful refresh the new tokens replace the stored ones and the chat list opens. A
     * non-successful response deletes the stored session, so the next launch goes to login. A
     * network failure leaves the stored session in place, so a later launch tries again.
     */
    private fun restoreSession() {
        val refresh = getSharedPreferences("gar_chat_session", MODE_PRIVATE).getString("refresh", null)
        if (refresh == null) { loginScreen(); return }
        api.refresh(RefreshRequest(refresh)).enqueue(object : Callback<Tokens> {
            override fun onFailure(c: Call<Tokens>, t: Throwable) { loginScreen(); toast("Не удалось восстановить сессию") }
            override fun onResponse(c: Call<Tokens>, r: Response<Tokens>) {
                val body = r.body()
                if (r.isSuccessful && body != null) { token = body.accessToken; ownId = body.user.id; saveSession(body); chatsScreen() } else { clearSession(); loginScreen() }
            }
        })
    }

    /**
     * The hero image is looked up by resource name at runtime. "Войти" sends the email and
     * password exactly as typed. Registration trims the email and name, and its checks run in
     * order: name, then email, then password length of at least 8. Only the first failing check
     * shows a toast.
     */
    private fun loginScreen() {
        screen = Screen.LOGIN; clear(); root.gravity = Gravity.TOP
        val email = input("Почта"); val pass = input("Пароль", true); val name = input("Имя для регистрации")
        root.addView(ImageView(this).apply {
            setImageResource(resources.getIdentifier("gar_chat_hero", "drawable", packageName))
            scaleType = ImageView.ScaleType.CENTER_CROP; background = rounded(Color.rgb(23,40,43),20); clipToOutline = true
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(155)))
        root.addView(text("Гаражный чат", 30f).apply { typeface = Typeface.DEFAULT_BOLD; setTextColor(Color.rgb(234,245,242)); setPadding(0,dp(20),0,0) })
        root.addView(text("Соберите своих. Остальное — в чате.", 16f).apply { setTextColor(Color.rgb(146,170,165)) })
        root.addView(Space(this), LinearLayout.LayoutParams(1, dp(18))); root.addView(email, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)))
        root.addView(Space(this), LinearLayout.LayoutParams(1, dp(10))); root.addView(pass, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)))
        root.addView(Space(this), LinearLayout.LayoutParams(1, dp(10))); root.addView(name, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)))
        root.addView(button("Войти") { authenticate(Credentials(email.text.toString(), pass.text.toString())) })
        root.addView(button("Зарегистрироваться") {
            val displayName = name.text.toString().trim()
            if (displayName.isEmpty()) toast("Укажите имя для регистрации")
            else if (email.text.toString().trim().isEmpty()) toast("Укажите почту")
            else if (pass.text.length >= 8) api.register(Registration(email.text.toString().trim(), pass.text.toString(), displayName)).enqueue(tokensCallback())
            else toast("Пароль должен содержать минимум 8 символов")
        })
    }

    /**
     * Login and registration share one callback. On success it sets the session the same way
     * restoreSession does, and then shows the chat list.
     */
    private fun authenticate(data: Credentials) = api.login(data).enqueue(tokensCallback())
    private fun tokensCallback(): Callback<Tokens> = object : Callback<Tokens> {
        override fun onFailure(c: Call<Tokens>, t: Throwable) { toast(t.message ?: "Нет соединения") }
        // A 400 response gets a message about the input rules. Any other failed status shows its
        // HTTP code, and a network failure shows the exception message.
        override fun onResponse(c: Call<Tokens>, r: Response<Tokens>) { val body=r.body(); if(r.isSuccessful && body != null) { token=body.accessToken; ownId=body.user.id; saveSession(body); chatsScreen() } else toast(if (r.code() == 400) "Проверьте почту, пароль (8+ символов) и имя" else "Ошибка входа: ${r.code()}") }
    }

    /**
     * Stopping the poll and dropping the socket here ensures no thread updates arrive while the
     * list is shown. The first three children added here are the title, the subtitle and the
     * button row, and loadChats relies on that count.
     */
    private fun chatsScreen() { screen = Screen.CHATS; stopMessageUpdates(); socket?.disconnect(); socket = null; root.gravity = Gravity.TOP; clear()
        root.addView(text("Гаражный чат", 24f).apply { typeface = Typeface.DEFAULT_BOLD })
        root.addView(text("Ваши чаты", 14f).apply { setTextColor(Color.rgb(146,170,165)) })
        root.addView(LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL
            addView(button("Найти") { showUserSearch() }, LinearLayout.LayoutParams(0,dp(46),1f))
            addView(button("Профиль") { profileScreen() }, LinearLayout.LayoutParams(0,dp(46),1f).apply { leftMargin=dp(8) })
            addView(button("↻") { loadChats() }.apply { textSize=24f }, LinearLayout.LayoutParams(dp(52),dp(46)).apply { leftMargin=dp(8) })
        })
        loadChats()
    }

    /**
     * For example, an untitled chat whose members are the user and Ann is shown as "Ann". A chat
     * where no other member has a user object falls back to "Новый чат".
     */
    private fun chatName(chat: Chat): String {
        if (!chat.title.isNullOrBlank()) return chat.title
        val member = chat.members.mapNotNull { it.user }.firstOrNull { it.id != ownId }
        return member?.displayName ?: "Новый чат"
    }

    /**
     * The avatar frame always shows the name's first letter. When the other member has an avatar
     * URL, an ImageView is stacked on top of the letter, so the letter stays visible until a
     * bitmap loads or if loading fails. Unread chats get a bold, brighter preview and a badge.
     */
    private fun chatRow(chat: Chat): View {
        val name = chatName(chat)
        // If lastMessage is absent, the first element of messages is used for the preview. Gson
        // leaves an absent messages list null.
        val lastMessage = chat.lastMessage ?: chat.messages.orEmpty().firstOrNull()
        val memberAvatar = chat.members.mapNotNull { it.user }.firstOrNull { it.id != ownId }?.avatarUrl
        val avatar = FrameLayout(this).apply {
            background = rounded(Color.rgb(185, 232, 72), 14); clipToOutline = true
            addView(TextView(this@MainActivity).apply { text = name.take(1).uppercase(); gravity = Gravity.CENTER; textSize = 20f; typeface = Typeface.DEFAULT_BOLD; setTextColor(Color.rgb(20, 34, 25)) }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            avatarUrl(memberAvatar)?.let { url ->
                addView(ImageView(this@MainActivity).apply { scaleType = ImageView.ScaleType.CENTER_CROP; loadAvatar(this, url) }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            }
        }
        val preview = if (lastMessage == null) "Нет сообщений" else {
            // Own messages get the prefix "Вы: ", others get the author's name, and a message with
            // no author gets no prefix.
            val prefix = if (lastMessage.author?.id == ownId) "Вы: " else lastMessage.author?.displayName?.let { "$it: " } ?: ""
            prefix + lastMessage.content
        }

        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(12), 0, dp(4), 0)
            addView(text(name, 16f).apply { typeface = Typeface.DEFAULT_BOLD; setPadding(0, 0, 0, dp(2)); maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
            addView(text(preview, 14f).apply { setPadding(0, 0, 0, 0); maxLines = 1; ellipsize = TextUtils.TruncateAt.END; setTextColor(if (chat.unreadCount > 0) Color.rgb(234,245,242) else Color.rgb(146,170,165)); typeface = if (chat.unreadCount > 0) Typeface.DEFAULT_BOLD else Typeface.DEFAULT })
        }
        return LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(dp(12), dp(8), dp(12), dp(8)); background = rounded(Color.rgb(23, 40, 43), 12)
            addView(avatar, LinearLayout.LayoutParams(dp(50), dp(50)))
            addView(body, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            // The badge count is capped at 99, so 150 unread messages shows "99".
            if (chat.unreadCount > 0) addView(TextView(this@MainActivity).apply { this.text = chat.unreadCount.coerceAtMost(99).toString(); gravity = Gravity.CENTER; textSize = 12f; typeface = Typeface.DEFAULT_BOLD; setTextColor(Color.rgb(21,32,26)); background = rounded(Color.rgb(185,232,72),12) }, LinearLayout.LayoutParams(dp(24), dp(24)))
            setOnClickListener { messagesScreen(chat) }
        }
    }

    /**
     * Each call replaces only the chat rows. A failed status keeps the rows from the previous load
     * on screen.
     */
    private fun loadChats() {
        api.chats("Bearer $token").enqueue(object : Callback<List<Chat>> {
            override fun onFailure(c: Call<List<Chat>>, t: Throwable) { toast("Нет соединения") }
            override fun onResponse(c: Call<List<Chat>>, r: Response<List<Chat>>) {
                // A list that arrives after the user has left the chat list is dropped. Keep the
                // title, subtitle and action bar; replace only the chat rows
                if (screen != Screen.CHATS) return; if (!r.isSuccessful) { toast("Ошибка: ${r.code()}"); return }; while (root.childCount > 3) root.removeViewAt(3)
                // A null body is treated as an empty list, which shows the empty-state hint.
                val chats = r.body().orEmpty()
                // If no loaded chat matches the pending id, the id is kept so a later load can
                // still open that chat.
                val deepLinked = pendingChatId?.let { id -> chats.firstOrNull { it.id == id } }
                if (deepLinked != null) { pendingChatId = null; messagesScreen(deepLinked); return }
                if (chats.isEmpty()) root.addView(text("Пока нет чатов. Создайте групповой чат в web- или Windows-клиенте.").apply { setTextColor(Color.rgb(146,170,165)) })
                chats.forEach { chatRow(it).also { view -> root.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(70)).apply { topMargin = dp(8) }) } }
            }
        })
    }

    /**
     * The dialog holds a query field above a results container. Queries shorter than 2 characters
     * after trimming are refused. The container is emptied before each search and then handed,
     * together with the dialog, to ShowUserSearchCallback.
     */
    private fun showUserSearch() {
        val query = input("Введите имя, минимум 2 символа")
        val results = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(0, dp(8), 0, 0) }
        val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), 0, dp(20), 0); addView(query); addView(results) }
        val dialog = AlertDialog.Builder(this).setTitle("Найти людей").setView(content).setNegativeButton("Закрыть", null)
            .setPositiveButton("Найти", null).create()
        // The positive button is rebound so that searching does not close the dialog
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val value = query.text.toString().trim()
                if (value.length < 2) { toast("Введите минимум 2 символа"); return@setOnClickListener }
                results.removeAllViews()
                api.searchUsers("Bearer $token", value).enqueue(ShowUserSearchCallback(this, results, dialog))
            }
        }
        dialog.show()
    }

    /**
     * Sends the chosen user's id. CreateDirectChatCallback receives the dialog, this activity and
     * the user to handle the reply.
     */
    fun createDirectChat(user: FoundUser, dialog: AlertDialog) {
        api.createDirectChat("Bearer $token", DirectChatRequest(user.id)).enqueue(CreateDirectChatCallback(dialog, this, user))
    }

    /**
     * The history scroll gets weight 1, so it fills the space between the header and the input
     * row. The send button posts the trimmed text and clears the field only on success. The
     * returned message is not added here; it appears on the next sync, which is triggered by a
     * socket event or by the poll. firstLoad is one shared mutable flag, handed to every sync so
     * they all see the same value.
     */
    fun messagesScreen(chat: Chat) { screen = Screen.MESSAGES; stopMessageUpdates(); root.gravity = Gravity.TOP; clear()
        root.addView(LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(0,0,0,dp(10))
            addView(button("‹") { socket?.disconnect(); chatsScreen() }.apply { textSize=26f }, LinearLayout.LayoutParams(dp(48),dp(48)))
            addView(text(chatName(chat), 22f).apply { typeface = Typeface.DEFAULT_BOLD; setPadding(dp(12),0,0,0) })
        })
        val history = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(4),dp(6),dp(4),dp(6)) }
        val scroll = ScrollView(this).apply { isFillViewport = true; addView(history, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)) }
        root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1f))
        val message = input("Сообщение")
        val firstLoad = Ref.BooleanRef().apply { element = true }
        root.addView(LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(0,dp(10),0,0)
            addView(message, LinearLayout.LayoutParams(0,dp(52),1f))
            addView(button("➤") {
                val value = message.text.toString().trim()
                if (value.isNotEmpty()) api.send("Bearer $token", chat.id, NewMessage(value)).enqueue(object : Callback<Message> {
                    override fun onFailure(c: Call<Message>, t: Throwable) { toast("Сообщение не отправлено") }
                    override fun onResponse(c: Call<Message>, r: Response<Message>) { if (r.isSuccessful) message.setText("") else toast("Ошибка отправки: ${r.code()}") }
                })
            }.apply { textSize = 20f }, LinearLayout.LayoutParams(dp(58),dp(52)).apply { leftMargin=dp(8) })
        }); syncMessages(chat, history, firstLoad, scroll); messagePollRunnable = MessagesPollRunnable(this, chat, history, firstLoad, scroll).also { messagePollHandler.postDelayed(it, 3000) }; connect(chat.id) { syncMessages(chat, history, firstLoad, scroll) }
    }

    // A message counts as read once any other member has read up to its creation time
    fun addMessage(chat: Chat, layout: LinearLayout, m: Message) { runOnUiThread { val mine = m.author?.id == ownId; val peers = chat.members.filter { it.userId != ownId }; val peerRead = peers.any { member -> member.lastReadAt.let { it != null && it >= m.createdAt } }
        // Wrapping the work in runOnUiThread lets callers on other threads add bubbles. The read
        // flag only affects the user's own bubbles.
        addMessageBubble(layout, m, mine, peerRead) }
    }
    /**
     * Each call fetches the chat's message list and passes the result, the history layout, the
     * scroll view and the shared flag to SyncMessagesCallback.
     */
    fun syncMessages(chat: Chat, history: LinearLayout, firstLoad: Ref.BooleanRef, scroll: ScrollView) { api.messages("Bearer $token", chat.id).enqueue(SyncMessagesCallback(history, this, chat, firstLoad, scroll)) }

    /**
     * Own bubbles are lime and right-aligned; others are dark and left-aligned. All bubbles are
     * 270 dp wide, and only own bubbles get a sent or read status line.
     */
    private fun addMessageBubble(history: LinearLayout, m: Message, mine: Boolean, read: Boolean) {
        val bubble = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(14),dp(8),dp(14),dp(8)); background=rounded(if(mine) Color.rgb(185,232,72) else Color.rgb(33,58,56),18) }
        bubble.addView(text(if(mine) "Вы" else (m.author?.displayName?:"Участник"),12f).apply { typeface=Typeface.DEFAULT_BOLD; setTextColor(if(mine) Color.rgb(21,32,26) else Color.rgb(185,232,72)) })
        bubble.addView(text(m.content).apply { if(mine) setTextColor(Color.rgb(21,32,26)) })
        if (mine) bubble.addView(text(if(read) "✓✓ Прочитано" else "✓ Отправлено",11f).apply{ gravity=Gravity.END; setTextColor(Color.rgb(49,78,48)) })
        history.addView(LinearLayout(this).apply{gravity=if(mine) Gravity.END else Gravity.START; setPadding(0,dp(3),0,dp(3)); addView(bubble, LinearLayout.LayoutParams(dp(270),LinearLayout.LayoutParams.WRAP_CONTENT))}, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    /**
     * The preview starts with the system gallery icon and is replaced if the current user's avatar
     * loads. The upload button starts disabled and is enabled only by an accepted picker result in
     * onActivityResult.
     */
    private fun profileScreen() {
        screen = Screen.PROFILE; stopMessageUpdates(); clear(); root.gravity = Gravity.TOP
        root.addView(button("‹ Назад") { chatsScreen() }, LinearLayout.LayoutParams(dp(120),dp(48)))
        root.addView(text("Профиль", 26f).apply { typeface = Typeface.DEFAULT_BOLD })
        avatarPreview = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP; background = rounded(Color.rgb(33,58,56),48); clipToOutline = true; setImageResource(android.R.drawable.ic_menu_gallery) }
        root.addView(avatarPreview, LinearLayout.LayoutParams(dp(104),dp(104)).apply { gravity=Gravity.CENTER_HORIZONTAL; topMargin=dp(12) })
        loadAvatar(avatarPreview!!, currentUser?.avatarUrl)
        val name = input("Отображаемое имя").apply { setText(currentUser?.displayName ?: "") }
        root.addView(name, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(52)).apply { topMargin=dp(18) })
        root.addView(button("Сохранить имя") {
            val value = name.text.toString().trim(); if (value.isEmpty()) { toast("Введите имя"); return@button }
            api.updateProfile("Bearer $token", ProfileUpdate(value)).enqueue(ProfileSaveCallback(this))
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(50)).apply { topMargin=dp(10) })
        // This one label is reused for the format hint, picker feedback, upload progress and
        // upload results.
        avatarStatus = text("JPEG, PNG или WebP, не более 2 МиБ", 14f).apply { setTextColor(Color.rgb(146,170,165)) }
        root.addView(avatarStatus)
        root.addView(button("Выбрать изображение") {
            // The picker is limited to openable image documents, and its result returns to
            // onActivityResult under AVATAR_REQUEST.
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply { addCategory(Intent.CATEGORY_OPENABLE); type = "image/*" }
            startActivityForResult(intent, AVATAR_REQUEST)
        })
        avatarUpload = button("Загрузить аватар") { uploadSelectedAvatar() }.apply { isEnabled = false }
        root.addView(avatarUpload, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(50)).apply { topMargin=dp(8) })
        root.addView(button("Удалить аватар") {
            api.deleteAvatar("Bearer $token").enqueue(ProfileAvatarCallback(this))
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(50)).apply { topMargin=dp(8) })
    }

    /**
     * The whole file is read into memory; selection already limits it to 2 MiB. The upload file
     * name's extension follows the MIME type: png and webp map to themselves, and anything else
     * becomes jpg. The button is disabled during the upload and re-enabled on every outcome.
     */
    private fun uploadSelectedAvatar() {
        val uri = selectedAvatar ?: return
        val mime = contentResolver.getType(uri)
        if (mime == null) { toast("Неизвестный формат"); return }
        avatarUpload?.isEnabled = false; avatarStatus?.text = "Загрузка…"
        runCatching {
            // A provider that returns no stream raises an error here, which reaches onFailure
            // below and shows "Не удалось прочитать файл".
            val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("no stream")
            val part = MultipartBody.Part.createFormData("file", "avatar.${if (mime == "image/png") "png" else if (mime == "image/webp") "webp" else "jpg"}", RequestBody.create(MediaType.parse(mime), bytes))
            api.uploadAvatar("Bearer $token", part).enqueue(object : Callback<User> {
                override fun onFailure(c: Call<User>, t: Throwable) { avatarUpload?.isEnabled = true; avatarStatus?.text = "Нет соединения" }
                // On success, currentUser is replaced by the returned user, so a reopened profile
                // shows the new avatar.
                override fun onResponse(c: Call<User>, r: Response<User>) { avatarUpload?.isEnabled = true; if (r.isSuccessful) { currentUser = r.body(); avatarStatus?.text = "Аватар сохранён" } else avatarStatus?.text = "Ошибка загрузки: ${r.code()}" }
            })
        }.onFailure { avatarUpload?.isEnabled = true; avatarStatus?.text = "Не удалось прочитать файл" }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == AVATAR_REQUEST && resultCode == RESULT_OK && data?.data != null) {
            val uri = data.data!!; val mime = contentResolver.getType(uri)
            if (mime !in setOf("image/jpeg", "image/png", "image/webp")) { toast("Поддерживаются JPEG, PNG и WebP"); return }
            // An unknown size (-1) is rejected as well
            val size = contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { if (it.moveToFirst()) it.getLong(0) else -1L } ?: -1L
            // The range is inclusive. A file of exactly 2,097,152 bytes passes, while a
            // 3,000,000-byte file or one of unknown size is refused.
            if (size !in 0L..MAX_AVATAR_BYTES) { toast("Файл должен быть не больше 2 МиБ"); return }
            // The preview shows the local file right away, before anything is uploaded.
            selectedAvatar = uri; avatarPreview?.setImageURI(uri); avatarUpload?.isEnabled = true; avatarStatus?.text = "Изображение готово к загрузке"
        }
    }
    /**
     * On API 33 and later, notification permission is requested if it has not been granted. The
     * token fetch and server registration run whether or not permission is granted. Because this
     * runs after each saveSession and on each resume with a session, the token is re-registered
     * many times, and SilentCallback handles every reply.
     */
    private fun activatePush() {
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATION_REQUEST)
        FirebaseMessaging.getInstance().token.addOnSuccessListener { pushToken -> getSharedPreferences("gar_chat_session", MODE_PRIVATE).edit().putString("fcm_token", pushToken).apply(); api.registerPushToken("Bearer $token", PushTokenRequest(pushToken)).enqueue(SilentCallback()) }
    }

    /**
     * The channel id is shared with DalviRexMessagingService. Creating a channel that already
     * exists is allowed on Android, so repeating this on every launch is harmless. The vibration
     * pattern is no delay, then a 140 ms buzz.
     */
    private fun createNotificationChannel() { (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(NotificationChannel(DalviRexMessagingService.CHANNEL_ID, "Сообщения", NotificationManager.IMPORTANCE_HIGH).apply { description = "Новые сообщения в чатах"; enableVibration(true); vibrationPattern = longArrayOf(0, 140) }) }

    /**
     * With an active session, rebuilding the chat list makes loadChats open the chat named by the
     * new intent. Without a session, the id waits in pendingChatId until a chat list loads.
     */
    override fun onNewIntent(value: Intent) { super.onNewIntent(value); setIntent(value); pendingChatId = value.getStringExtra(EXTRA_CHAT_ID); if (token.isNotEmpty()) chatsScreen() }

    override fun onResume() { super.onResume(); if (token.isNotEmpty()) activatePush() }

    /**
     * This only removes pending posts of the current runnable, then forgets it so no later call
     * removes it twice.
     */
    private fun stopMessageUpdates() { messagePollRunnable?.let(messagePollHandler::removeCallbacks); messagePollRunnable = null }

    /**
     * The socket connects to server + "/realtime" with the access token in its auth map, and
     * subscribes to the chat on every connect event. Each "message.created" payload is parsed with
     * Gson and passed to received, without checking which chat it belongs to. An exception while
     * building or connecting the socket only shows a toast.
     */
    private fun connect(chatId: String, received: (Message) -> Unit) { try { val options=IO.Options(); options.auth= mapOf("token" to token); socket=IO.socket("$server/realtime", options); socket?.apply { on(Socket.EVENT_CONNECT){ emit("chat.subscribe", JSONObject(mapOf("chatId" to chatId))) }; on("message.created"){ args -> if(args.isNotEmpty()) received(Gson().fromJson(args[0].toString(), Message::class.java)) }; connect() } } catch (error: Exception) { toast("Realtime недоступен") } }
    /**
     * Posting to the UI thread lets network callbacks, socket listeners and worker threads all
     * call this.
     */
    fun toast(value: String) = runOnUiThread { Toast.makeText(this, value, Toast.LENGTH_LONG).show() }
    /**
     * From a thread or the profile, back returns to the chat list; on the other screens the
     * default back handling runs.
     */
    override fun onBackPressed() { when(screen) { Screen.MESSAGES, Screen.PROFILE -> chatsScreen(); else -> super.onBackPressed() } }
    override fun onDestroy() { stopMessageUpdates(); socket?.disconnect(); super.onDestroy() }

    companion object {
        /**
         * 2 × 1024 × 1024 = 2,097,152 bytes, used as the inclusive upper bound in
         * onActivityResult.
         */
        private const val MAX_AVATAR_BYTES = 2L * 1024L * 1024L
        /**
         * These request codes tell the avatar picker result apart from the notification permission
         * request.
         */
        private const val AVATAR_REQUEST = 3001
        private const val NOTIFICATION_REQUEST = 3002
        /**
         * The intent extra key read in onCreate and onNewIntent. It is public, so code elsewhere
         * can use the same key.
         */
        const val EXTRA_CHAT_ID = "chat_id"
        /**
         * The app's server: the JVM system property gar.server, else the production address.
         */
        val server: String get() = System.getProperty("gar.server") ?: "https://api.messenger.example"
    }
}
