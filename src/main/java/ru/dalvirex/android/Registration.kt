package ru.dalvirex.android

/**
 * Request body of register.
 */
data class Registration(
    val email: String,
    val password: String,
    val displayName: String
)
