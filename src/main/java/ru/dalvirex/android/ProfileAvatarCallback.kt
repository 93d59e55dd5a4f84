/*
 * Handles a profile avatar reply. A success stores the returned user, puts the stock gallery icon
 * into the preview if one exists, and shows a toast. Error statuses and connection failures only
 * show a toast.
 */
package ru.dalvirex.android

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileAvatarCallback(private val activity: MainActivity) : Callback<User> {
    override fun onResponse(c: Call<User>, r: Response<User>) {
        if (r.isSuccessful) {
            activity.currentUser = r.body()
            activity.avatarPreview?.setImageResource(android.R.drawable.ic_menu_gallery)
            activity.toast("Аватар удалён")
        } else {
            activity.toast("Ошибка: ${r.code()}")
        }
    }

    override fun onFailure(c: Call<User>, t: Throwable) {
        activity.toast("Нет соединения")
    }
}
