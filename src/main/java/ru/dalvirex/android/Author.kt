/*
 * Holds a user's id and the name shown for them.
 */
package ru.dalvirex.android

data class Author(
    val id: String,
    val displayName: String
)
