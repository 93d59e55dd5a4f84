/*
 * Reports a send result: error statuses and connection failures show a toast.
 */
package ru.dalvirex.android

import android.widget.EditText
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MessagesSendCallback(
    private val field: EditText,
    private val activity: MainActivity
) : Callback<Message> {
    override fun onResponse(c: Call<Message>, r: Response<Message>) {
        // Runs on every HTTP reply, errors included; only a network failure keeps the typed text.
        field.setText("")
        if (!r.isSuccessful) activity.toast("Ошибка: ${r.code()}")
    }
    override fun onFailure(c: Call<Message>, t: Throwable) {
        activity.toast("Нет соединения")
    }
}
