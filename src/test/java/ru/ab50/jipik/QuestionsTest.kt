/*
 * Exercises the deferred question queue, its file and AudioReplies under Robolectric. The tests
 * cover a spoken question saved while offline, the order in which request skips and rotates
 * questions, the conditions nextAnswer needs, the checks store applies to a reply, and how the
 * dialogue history is trimmed. Each persistence check builds a new DeferredQuestions on a new
 * QuestionFile, so it sees only what reached the file.
 */
package ru.ab50.jipik

import androidx.compose.runtime.snapshots.Snapshot
import java.util.UUID
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuestionsTest {
    private fun id() = UUID.randomUUID().toString()

    @Test
    fun spokenQuestionIsSavedOfflineAndKeptAfterRestart() {
        playableAudio()
        val session = GuideSession(app)
        val shown = mutableListOf<String>()
        // Collects every status the session passes through, so a short-lived status can be
        // asserted after the final one is reached.
        val observer = Snapshot.registerGlobalWriteObserver { shown += session.status }
        say("Джипик, Когда построен этот мост?")
        session.startGuidance()
        settle { session.status == "Дождёмся интернета — тогда отвечу" }
        observer.dispose()
        assertTrue("Вопрос сохранён. Готовлю ответ при доступной связи" in shown)
        // In the dialogue a follow-up needs no address once the cue is over.
        settle { !session.playing }
        say("А кто его строил?")
        settle { session.lastRecognized == "А кто его строил?" }
        session.stopGuidance()
        // Both questions are in the file in the order they were spoken, and the stored text leaves
        // out the address.
        assertEquals(listOf("Когда построен этот мост?", "А кто его строил?"), DeferredQuestions(QuestionFile(app)).snapshot().map { it.text })
    }

    @Test
    fun requestSkipsAnsweredBlockedAndOfflineAndFailedGoesBehind() {
        val questions = DeferredQuestions(QuestionFile(app))
        val (a, b, c, d) = List(4) { id() }.onEach { questions.enqueue(it, "вопрос", "[]") }
        questions.answered(a, id())
        questions.blocked(b, "generation_result_unknown")
        // Trace: a has an answer and b a failure, and failed(b) gives a, c, d, b. request(true)
        // finds c, and failing it gives a, d, b, c, so d is next. Failing d gives a, b, c, d
        // again, so c is next, and that order is what the file holds.
        questions.failed(b)
        // Offline, request gives nothing even though c is waiting.
        assertNull(questions.request(false))
        assertEquals(c, questions.request(true)?.id)
        questions.failed(c)
        assertEquals(d, questions.request(true)?.id)
        questions.failed(d)
        assertEquals(c, questions.request(true)?.id)
        assertEquals(listOf(a, b, c, d), DeferredQuestions(QuestionFile(app)).snapshot().map { it.id })
    }

    @Test
    fun nextAnswerNeedsSilenceNoStopActiveGuidanceAndNoBusyWork() {
        val questions = DeferredQuestions(QuestionFile(app))
        val (a, b) = List(2) { id() }.onEach { questions.enqueue(it, "вопрос", "[]"); questions.answered(it, id()) }
        // a now has both an answer and a failure, so nextAnswer passes it over and returns b.
        questions.blocked(a, "generation_result_unknown")
        assertEquals(b, questions.nextAnswer(speaking = false, stopped = false, active = true, busy = false)?.id)
        // Each of the four conditions turned the wrong way on its own is enough to give null.
        assertNull(questions.nextAnswer(speaking = true, stopped = false, active = true, busy = false))
        assertNull(questions.nextAnswer(speaking = false, stopped = true, active = true, busy = false))
        assertNull(questions.nextAnswer(speaking = false, stopped = false, active = false, busy = false))
        assertNull(questions.nextAnswer(speaking = false, stopped = false, active = true, busy = true))
        questions.cancel(b)
        questions.completed(a)
        // cancel and completed both remove a question, so the file ends with an empty list.
        assertEquals(emptyList<DeferredQuestion>(), DeferredQuestions(QuestionFile(app)).snapshot())
    }

    @Test
    fun storeRefusesBadRepliesAndPlayedOnesWaitForAcknowledgement() {
        val replies = AudioReplies(app)
        val bytes = "ответ".toByteArray()
        val reply = AudioReply("0f8fad5b-d9cb-469f-a165-70867728950e", "Ответ", sha256(bytes), bytes.size.toLong())
        // Each copy breaks one field: an uppercased id, a wrong size, a short hash, the hash of
        // other bytes, which gives IllegalStateException instead, and a blank text.
        assertThrows(IllegalArgumentException::class.java) { replies.store(reply.copy(id = reply.id.uppercase()), bytes) }
        assertThrows(IllegalArgumentException::class.java) { replies.store(reply.copy(bytes = 1), bytes) }
        assertThrows(IllegalArgumentException::class.java) { replies.store(reply.copy(hash = "ab"), bytes) }
        assertThrows(IllegalStateException::class.java) { replies.store(reply.copy(hash = sha256(bytes + 1)), bytes) }
        assertThrows(IllegalArgumentException::class.java) { replies.store(reply.copy(text = " "), bytes) }
        // None of the refused replies left anything that load can find.
        assertNull(replies.load(reply.id))
        replies.store(reply, bytes)
        replies.played(reply.id)
        // After played, the stored text is empty and the audio is gone, yet the reply stays
        // pending until acknowledge is called.
        assertEquals(reply.copy(text = "", played = true), replies.load(reply.id))
        assertFalse(replies.audio(reply.id).exists())
        assertEquals(listOf(reply.id), replies.pendingAcknowledgements().map { it.id })
        replies.acknowledge(reply.id)
        assertEquals(emptyList<AudioReply>(), replies.pendingAcknowledgements())
    }

    @Test
    fun historyKeepsFortyMessagesAnd24000CharactersStartingWithAQuestion() {
        val replies = AudioReplies(app)
        // 21 pairs make 42 messages; keeping 40 drops the first pair, so the history opens with
        // "вопрос 2".
        repeat(21) { replies.remember("вопрос ${it + 1}", "ответ ${it + 1}") }
        var rows = JSONArray(replies.history())
        assertEquals(40, rows.length())
        assertEquals("вопрос 2", rows.getJSONObject(0).getString("content"))
        // Dropping "вопрос 21" alone would fit 24000 characters; its answer must go too.
        replies.remember("в".repeat(12_000), "о".repeat(11_992))
        rows = JSONArray(replies.history())
        // The new pair is 23 992 characters, and "ответ 21" would bring the total to exactly 24
        // 000, but the history must open with a user message, so only the new pair is left.
        assertEquals(listOf("user", "assistant"), List(rows.length()) { rows.getJSONObject(it).getString("role") })
    }
}
