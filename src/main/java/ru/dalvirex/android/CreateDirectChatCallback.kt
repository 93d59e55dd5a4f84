/*
 * Completes opening a direct chat. A successful reply with a body closes the search dialog and
 * opens the messages screen. Any other reply, or a network failure, only shows a toast.
 */
package ru.dalvirex.android

import androidx.appcompat.app.AlertDialog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CreateDirectChatCallback(
    private val dialog: AlertDialog,
    private val activity: MainActivity,
    private val user: FoundUser
) : Callback<Chat> {
    override fun onResponse(c: Call<Chat>, r: Response<Chat>) {
        val chat = r.body()
        if (r.isSuccessful && chat != null) {
            dialog.dismiss()
            // Rebuilds the Chat from the server's id and type, the chosen user's display name and
            // two empty lists.
            activity.messagesScreen(
                Chat(
                    chat.id,
                    user.displayName,
                    chat.type,
                    listOf(),
                    emptyList()
                )
            )
        } else {
            activity.toast("Не удалось открыть чат: ${r.code()}")
        }
    }

    override fun onFailure(c: Call<Chat>, t: Throwable) {
        activity.toast("Нет соединения")
    }
}
