/*
 * Stores spoken replies under a "dialogue" folder in no-backup storage, naming each reply's .mp3
 * audio and .json metadata by its UUID, alongside one history.json of recent messages. store
 * writes the audio, checks its hash, then writes metadata; played clears the text and deletes the
 * audio; acknowledge sets the flag. Every public method is synchronized on the instance, and every
 * write goes through AtomicFile.
 */
package ru.ab50.jipik

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class AudioReplies(context: Context) {
    private val root = File(context.noBackupFilesDir, "dialogue").apply { mkdirs() }

    /**
     * UUID.fromString throws IllegalArgumentException for a non-UUID, and toString gives the
     * lowercase canonical form, so every file name here is a UUID plus an extension.
     */
    private fun id(value: String) = UUID.fromString(value).toString()
    fun audio(value: String) = File(root, "${id(value)}.mp3")
    private fun metadata(value: String) = File(root, "${id(value)}.json")

    /**
     * If writing fails, failWrite discards the partial file and keeps the previous one, and the
     * exception is rethrown.
     */
    private fun write(file: File, bytes: ByteArray) {
        val atomic = AtomicFile(file)
        val output = atomic.startWrite()
        try {
            output.write(bytes)
            atomic.finishWrite(output)
        } catch (e: Exception) {
            atomic.failWrite(output)
            throw e
        }
    }

    private fun save(reply: AudioReply) = write(
        metadata(reply.id),
        JSONObject()
            .put("id", reply.id).put("text", reply.text).put("hash", reply.hash)
            .put("bytes", reply.bytes).put("acknowledged", reply.acknowledged)
            .put("played", reply.played)
            .toString().toByteArray()
    )

    @Synchronized
    fun load(value: String): AudioReply? {
        val file = metadata(value)
        if (!file.exists()) return null
        // A missing key makes the get calls throw JSONException; pendingAcknowledgements catches
        // this and skips that file.
        val row = JSONObject(AtomicFile(file).openRead().bufferedReader().use { it.readText() })
        return AudioReply(
            row.getString("id"), row.getString("text"), row.getString("hash"),
            row.getLong("bytes"), row.getBoolean("acknowledged"), row.getBoolean("played")
        )
    }

    @Synchronized
    fun store(reply: AudioReply, bytes: ByteArray) {
        // The id must already be in canonical form, and the recorded byte count must equal the
        // array length.
        require(reply.id == id(reply.id) && reply.bytes == bytes.size.toLong())
        require(reply.hash.matches(Regex("[0-9a-f]{64}")) && reply.text.isNotBlank())
        write(audio(reply.id), bytes)
        // On a hash mismatch this throws IllegalStateException before the metadata is saved.
        check(StoryStore.sha256(audio(reply.id)) == reply.hash) { "Ответ повреждён" }
        save(reply)
    }

    /**
     * Keeps readable, unacknowledged replies that were either played or still have audio of the
     * recorded length and hash. Played replies have no audio, so they pass on the flag alone.
     */
    @Synchronized
    fun pendingAcknowledgements(): List<AudioReply> = root.listFiles().orEmpty()
        .filter { it.extension == "json" && it.name != "history.json" }
        .mapNotNull { runCatching { load(it.nameWithoutExtension) }.getOrNull() }
        .filter { !it.acknowledged }
        .filter { it.played || runCatching {
            val file = audio(it.id)
            file.isFile && file.length() == it.bytes && StoryStore.sha256(file) == it.hash
        }.getOrDefault(false) }

    @Synchronized
    fun acknowledge(value: String) {
        load(value)?.let { save(it.copy(acknowledged = true)) }
    }
    @Synchronized
    fun played(value: String) {
        // The metadata stays, so the reply remains in pendingAcknowledgements until it is
        // acknowledged.
        load(value)?.let { save(it.copy(text = "", played = true)); audio(value).delete() }
    }

    @Synchronized
    fun history(): String = File(root, "history.json").let {
        // Returns "[]" when no history has been written yet.
        if (it.exists()) AtomicFile(it).openRead().bufferedReader().use { s -> s.readText() } else "[]"
    }

    @Synchronized
    fun remember(question: String, answer: String) {
        val rows = JSONArray(history())
        rows.put(JSONObject().put("role", "user").put("content", question))
        rows.put(JSONObject().put("role", "assistant").put("content", answer))
        val kept = mutableListOf<JSONObject>(); for (index in 0 until rows.length()) kept += rows.getJSONObject(index)
        // Trim from the oldest end to at most 40 messages and 24000 characters, never starting with an answer
        while (kept.size > 40 || kept.sumOf { it.getString("content").length } > 24_000) {
            // Example: 42 messages of 700 characters each are trimmed one user/assistant pair at a
            // time until 34 messages (23800 characters) remain.
            kept.removeAt(0); if (kept.isNotEmpty() && kept[0].getString("role") == "assistant") kept.removeAt(0)
        }
        write(File(root, "history.json"), JSONArray(kept).toString().toByteArray())
    }
}
