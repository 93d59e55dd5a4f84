/*
 * One user-search result; avatarUrl is null when none is given.
 */
package ru.dalvirex.android

data class FoundUser(
    val id: String,
    val displayName: String,
    val avatarUrl: String? = null
)
