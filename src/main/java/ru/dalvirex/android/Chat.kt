/*
 * One chat's data: members and messages default to empty lists, and the unread count defaults to
 * zero.
 */
package ru.dalvirex.android

data class Chat(
    val id: String,
    val title: String?,
    val type: String,
    val members: List<ChatMember> = emptyList(),
    val messages: List<Message> = emptyList(),
    val lastMessage: Message? = null,
    val unreadCount: Int = 0
)
