package ru.ab50.jipik

import android.content.Context
import java.util.UUID

/**
 * Spoken questions waiting for a server answer. Every change is written through the file before
 * the call returns, so the queue survives a restart.
 */
class DeferredQuestions(private val file: QuestionFile) {
    private var questions = file.read()

    /** Saves the new list before it replaces the held one, so a failed write changes nothing. */
    private fun save(list: List<DeferredQuestion>) {
        file.write(list)
        questions = list
    }

    private fun update(id: String, change: (DeferredQuestion) -> DeferredQuestion) {
        if (questions.any { it.id == id }) save(questions.map { if (it.id == id) change(it) else it })
    }

    @Synchronized
    fun enqueue(id: String, text: String, context: String) {
        require(UUID.fromString(id).toString() == id && text.isNotBlank())
        save(questions + DeferredQuestion(id, text, context))
    }

    @Synchronized
    fun request(online: Boolean): DeferredQuestion? =
        if (online) questions.firstOrNull { it.answer == null && it.failure == null } else null

    /** The question stays and goes behind the others, to be tried on a later pass. */
    @Synchronized
    fun failed(id: String) {
        val question = questions.firstOrNull { it.id == id } ?: return
        save(questions.filter { it.id != id } + question)
    }

    @Synchronized
    fun answered(id: String, answerId: String) = update(id) { it.copy(answer = answerId) }

    /** A question with a failure is never requested or delivered again. */
    @Synchronized
    fun blocked(id: String, reason: String) = update(id) { it.copy(failure = reason) }

    @Synchronized
    fun cancel(id: String) = remove(id)

    @Synchronized
    fun completed(id: String) = remove(id)

    private fun remove(id: String) {
        if (questions.any { it.id == id }) save(questions.filter { it.id != id })
    }

    @Synchronized
    fun snapshot(): List<DeferredQuestion> = questions

    @Synchronized
    fun nextAnswer(speaking: Boolean, stopped: Boolean, active: Boolean, busy: Boolean): DeferredQuestion? =
        if (!speaking && !stopped && active && !busy) questions.firstOrNull { it.answer != null && it.failure == null }
        else null
}

/** Thrown by fetchReply when the server cannot say how the generation of an answer ended. */
class DialogueResultUnknown(message: String? = null) : Exception(message)

/** Checks a stored reply before it plays: not yet played, and its audio has the recorded size and digest. */
fun isReplyValid(context: Context, reply: AudioReply): Boolean {
    if (reply.played) return false
    val audio = AudioReplies(context).audio(reply.id)
    return audio.isFile && audio.length() == reply.bytes && StoryStore.sha256(audio) == reply.hash
}
