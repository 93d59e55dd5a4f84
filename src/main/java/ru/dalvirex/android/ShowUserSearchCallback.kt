/*
 * Fills a search dialog's results layout from a user search reply. An error status shows a toast
 * and adds nothing. A success adds one row per found user on the UI thread, each with a button
 * that starts a direct chat. If no rows remain, it adds a single "nobody found" line instead.
 */
package ru.dalvirex.android

import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ShowUserSearchCallback(
    private val activity: MainActivity,
    private val results: LinearLayout,
    private val dialog: AlertDialog
) : Callback<List<FoundUser>> {
    override fun onResponse(c: Call<List<FoundUser>>, r: Response<List<FoundUser>>) {
        // Returns before touching the layout, so earlier results stay as they were.
        if (!r.isSuccessful) {
            activity.toast("Ошибка поиска: ${r.code()}")
            return
        }
        activity.runOnUiThread {
            // A null body counts as empty, and the signed-in user is dropped. For example, three
            // users including yourself give two rows, and a reply holding only yourself gives the
            // empty message.
            val users = (r.body() ?: emptyList()).filter { it.id != activity.ownId }
            if (users.isEmpty()) {
                results.addView(
                    activity.text("Никого не найдено").apply {
                        setTextColor(Color.rgb(146, 170, 165))
                    }
                )
            }
            // Rows are appended to whatever results already holds; nothing here clears it first.
            users.forEach { user ->
                results.addView(
                    LinearLayout(activity).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        background = activity.rounded(Color.rgb(23, 40, 43), 12)
                        setPadding(activity.dp(12), activity.dp(7), activity.dp(8), activity.dp(7))
                        // Width 0 with weight 1 lets the name take all space left after the fixed
                        // 112×44 dp button.
                        addView(activity.text(user.displayName, 16f).apply {
                            setTypeface(Typeface.DEFAULT_BOLD)
                        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                        // Passes the same dialog along so the chat-opening step can close it.
                        addView(
                            activity.button("Написать") { activity.createDirectChat(user, dialog) },
                            LinearLayout.LayoutParams(activity.dp(112), activity.dp(44))
                        )
                    },
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = activity.dp(6) }
                )
            }
        }
    }

    override fun onFailure(c: Call<List<FoundUser>>, t: Throwable) {
        activity.toast("Нет соединения")
    }
}
