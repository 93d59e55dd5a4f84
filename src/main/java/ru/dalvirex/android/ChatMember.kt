/*
 * Links a chat member to a user and their last-read time; any field may be null.
 */
package ru.dalvirex.android

data class ChatMember(
    val userId: String? = null,
    val lastReadAt: String? = null,
    val user: User? = null
)
