/*
 * Holds one reply's id, text, audio hash and length, and its acknowledged and played flags.
 */
package ru.ab50.jipik

data class AudioReply(
    val id: String,
    val text: String,
    val hash: String,
    val bytes: Long,
    val acknowledged: Boolean = false,
    val played: Boolean = false
)
