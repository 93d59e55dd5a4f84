package ru.dalvirex.android

/**
 * Request body of the profile name change.
 */
data class ProfileUpdate(val displayName: String)
