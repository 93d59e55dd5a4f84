/*
 * Rebuilds a chat's history from a fetched message list. On success it clears the layout, adds the
 * messages in reversed order, marks the chat read, and scrolls to the bottom on the first load
 * only. Error statuses and failures are ignored.
 */
package ru.dalvirex.android

import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SyncMessagesCallback(
    private val history: LinearLayout,
    private val activity: MainActivity,
    private val chat: Chat,
    private val firstLoad: Ref.BooleanRef,
    private val scroll: ScrollView
) : Callback<List<Message>> {
    override fun onResponse(c: Call<List<Message>>, r: Response<List<Message>>) {
        if (!r.isSuccessful) return
        history.removeAllViews()
        // For example, a response [c, b, a] is shown top to bottom as a, b, c.
        val items = (r.body() ?: emptyList()).asReversed()
        for (message in items) {
            activity.addMessage(chat, history, message)
        }
        // Sent after every successful sync; SilentCallback receives its reply.
        activity.api.markRead("Bearer ${activity.token}", chat.id).enqueue(SilentCallback())
        if (firstLoad.element) {
            firstLoad.element = false
            // Posted so the scroll runs after the new views are laid out. Resetting the flag keeps
            // later polls from jumping to the bottom.
            scroll.post { scroll.fullScroll(LinearLayout.FOCUS_DOWN) }
        }
    }

    override fun onFailure(c: Call<List<Message>>, t: Throwable) {
    }
}
