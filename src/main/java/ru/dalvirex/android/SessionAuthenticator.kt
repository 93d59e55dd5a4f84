package ru.dalvirex.android

import android.content.Context
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * OkHttp consults this on a 401. An authenticated call is retried once with a new access token,
 * exchanged synchronously for the stored refresh token; without a stored refresh token, or when
 * the refresh is refused, null lets the call fail with its 401.
 */
class SessionAuthenticator(private val activity: MainActivity) : Authenticator {
    override fun authenticate(route: Route?, response: Response): Request? {
        val path = response.request().url().encodedPath()
        if (response.priorResponse() != null || listOf("auth/login", "auth/register", "auth/refresh").any(path::endsWith)) return null
        val preferences = activity.getSharedPreferences("gar_chat_session", Context.MODE_PRIVATE)
        val refresh = preferences.getString("refresh", null) ?: return null
        val tokens = activity.api.refresh(RefreshRequest(refresh)).execute().body() ?: return null
        // The same keys as saveSession, without activatePush: this runs on OkHttp's thread.
        preferences.edit().putString("refresh", tokens.refreshToken).putString("access", tokens.accessToken).putString("user_id", tokens.user.id).apply()
        activity.token = tokens.accessToken
        return response.request().newBuilder().header("Authorization", "Bearer ${tokens.accessToken}").build()
    }
}
