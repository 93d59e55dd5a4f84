/*
 * Wraps a refresh token as a single-field request payload.
 */
package ru.dalvirex.android

data class RefreshRequest(val refreshToken: String)
