/*
 * Handles the reply to saving the profile. Only a successful response with a body replaces the
 * activity's current user. Other responses show their status code, and network failures show a
 * connection toast.
 */
package ru.dalvirex.android

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileSaveCallback(private val activity: MainActivity) : Callback<User> {
    override fun onResponse(c: Call<User>, r: Response<User>) {
        val u = r.body()
        if (r.isSuccessful && u != null) {
            activity.currentUser = u
            activity.toast("Имя сохранено")
        } else {
            activity.toast("Ошибка: ${r.code()}")
        }
    }

    override fun onFailure(c: Call<User>, t: Throwable) {
        activity.toast("Нет соединения")
    }
}
