package ru.dalvirex.android

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * For replies that nobody waits for: success and failure are both ignored.
 */
class SilentCallback<T> : Callback<T> {
    override fun onResponse(c: Call<T>, r: Response<T>) {
    }

    override fun onFailure(c: Call<T>, t: Throwable) {
    }
}
