package ru.dalvirex.android

/**
 * Request body of a sent message.
 */
data class NewMessage(val content: String)
