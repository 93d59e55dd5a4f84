/*
 * Read state whose fields both default to null, so either may be missing.
 */
package ru.dalvirex.android

data class ReadResult(
    val lastReadMessageId: String? = null,
    val readAt: String? = null
)
