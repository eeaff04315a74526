/*
 * A story record with its text, hash, size, source and an optional StoryPlace.
 */
package ru.ab50.jipik

data class Story(
    val id: String,
    val title: String,
    val text: String,
    val hash: String,
    val bytes: Long,
    val source: String,
    val place: StoryPlace? = null
)
