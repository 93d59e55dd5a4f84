/*
 * One chat message from the API; author may be absent and defaults to null.
 */
package ru.dalvirex.android

data class Message(
    val id: String,
    val content: String,
    val createdAt: String,
    val author: Author? = null
)
