package ru.dalvirex.android

/**
 * Reply of register, login and refresh: the token pair and the user it belongs to.
 */
data class Tokens(
    val accessToken: String,
    val refreshToken: String,
    val user: User
)
