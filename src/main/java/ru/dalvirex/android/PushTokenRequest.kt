/*
 * Payload pairing a push token with its platform, which defaults to android.
 */
package ru.dalvirex.android

data class PushTokenRequest(
    val token: String,
    val platform: String = "android"
)
