package ru.dalvirex.android

/**
 * Request body of login.
 */
data class Credentials(
    val email: String,
    val password: String
)
