/*
 * Holds a question's id, text and context, with an answer or failure that both default to null.
 */
package ru.ab50.jipik

data class DeferredQuestion(
    val id: String,
    val text: String,
    val context: String,
    val answer: String? = null,
    val failure: String? = null
)
