package ru.dalvirex.android

/**
 * Request body that opens the direct chat with a user.
 */
data class DirectChatRequest(val userId: String)
