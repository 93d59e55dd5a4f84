package ru.dalvirex.android

/**
 * The signed-in user or a chat member; avatarUrl is null when no avatar is set.
 */
data class User(
    val id: String,
    val displayName: String,
    val avatarUrl: String? = null
)
