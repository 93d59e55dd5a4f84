/*
 * Holds the single ok flag returned for a push token call.
 */
package ru.dalvirex.android

data class PushTokenResult(val ok: Boolean)
