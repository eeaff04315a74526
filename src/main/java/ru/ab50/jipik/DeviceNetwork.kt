package ru.ab50.jipik

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The server's answer to a registration: the code shown to the administrator and the state, one of
 * pending, approved, rejected or revoked.
 */
data class DeviceAdmission(val code: String, val state: String)

/**
 * Talks JSON over HTTP to the server at R.string.server_url. Every request carries the installation
 * id, and any status other than 2xx becomes an IOException with the server's text.
 */
class DeviceNetwork(context: Context) {
    private val base = context.getString(R.string.server_url).trimEnd('/')
    private val installationId = StoryStore(context).installationId

    fun register(): DeviceAdmission {
        val row = JSONObject(text(request("POST", "/devices").second))
        return DeviceAdmission(row.getString("code"), row.getString("state"))
    }

    /** The SHA-256 of the server's whole pack. */
    fun pack(): String = JSONObject(text(request("GET", "/packs/all").second)).getString("sha256")

    /** The SHA-256 of the pack of stories within 30 km, or null when there are none. */
    fun nearbyPack(latitude: Double, longitude: Double): String? {
        // Double.toString does not depend on the locale, so decimals always use a dot.
        val (status, body) = request("GET", "/packs/nearby?latitude=$latitude&longitude=$longitude")
        return if (status == 204) null else JSONObject(text(body)).getString("sha256")
    }

    fun downloadPack(hash: String, target: File) {
        request("GET", "/packs/$hash", target = target)
    }

    /** Posts the question; the answer's state is ready, pending or unknown. */
    fun ask(question: DeferredQuestion): JSONObject = JSONObject(text(request(
        "POST", "/questions",
        JSONObject().put("id", question.id).put("text", question.text).put("context", question.context)
    ).second))

    fun replyAudio(id: String): ByteArray = request("GET", "/replies/$id").second

    fun acknowledge(ids: List<String>) {
        request("POST", "/replies/acknowledged", JSONObject().put("ids", JSONArray(ids)))
    }

    private fun text(bytes: ByteArray) = String(bytes, Charsets.UTF_8)

    /**
     * Returns the status and the body, or an empty body when the body was written to target or
     * the status is 204.
     */
    private fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        target: File? = null
    ): Pair<Int, ByteArray> {
        val connection = URL(base + path).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 30_000
            connection.requestMethod = method
            connection.setRequestProperty("X-Installation-Id", installationId)
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            if (status !in 200..299) {
                val message = connection.errorStream?.use { text(it.readBytes()) }.orEmpty()
                throw IOException(message.ifBlank { "Ошибка сервера $status" })
            }
            if (status == 204) return status to ByteArray(0)
            if (target != null) {
                connection.inputStream.use { input -> target.outputStream().use { input.copyTo(it) } }
                return status to ByteArray(0)
            }
            return status to connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }
}

fun registerDevice(context: Context): DeviceAdmission = DeviceNetwork(context).register()

// Replaces the stored list; StoryStore keeps the old one when the pack fails.
fun downloadStoryPack(context: Context): List<Story> {
    val network = DeviceNetwork(context)
    val hash = network.pack()
    return receivePack(context, network, hash) { StoryStore(context).importPack(it, packHash = hash) }
}

/**
 * Returns the kept stories and how many of them were not stored before. A pack that is already
 * held, or no pack at all, leaves the stored stories as they are.
 */
fun fetchNearbyStories(context: Context, fix: PositionFix, protectedId: String?): Pair<List<Story>, Int> {
    val network = DeviceNetwork(context)
    val store = StoryStore(context)
    val hash = network.nearbyPack(fix.latitude, fix.longitude)
    if (hash == null || store.hasPack(hash)) return store.load() to 0
    val before = store.load().map { it.id }.toSet()
    val kept = receivePack(context, network, hash) {
        store.importPack(it, merge = true, keepAround = fix, protectedId = protectedId, packHash = hash)
    }
    return kept to kept.count { it.id !in before }
}

/**
 * Returns null while the answer is still being prepared. A ready answer is stored in AudioReplies
 * before it is returned.
 */
fun fetchReply(context: Context, question: DeferredQuestion): AudioReply? {
    val network = DeviceNetwork(context)
    val answer = network.ask(question)
    return when (answer.getString("state")) {
        "pending" -> null
        "unknown" -> throw DialogueResultUnknown("Сервер не знает, чем закончился ответ")
        "ready" -> AudioReply(
            question.id,
            answer.getString("text"),
            answer.getString("audio_sha256"),
            answer.getLong("audio_bytes")
        ).also { AudioReplies(context).store(it, network.replyAudio(question.id)) }
        else -> throw IOException("Неизвестное состояние ответа")
    }
}

/** Tells the server which replies arrived, then marks them acknowledged locally. */
fun syncAnswers(context: Context) {
    val replies = AudioReplies(context)
    val ids = replies.pendingAcknowledgements().map { it.id }
    if (ids.isEmpty()) return
    DeviceNetwork(context).acknowledge(ids)
    ids.forEach(replies::acknowledge)
}

/**
 * Downloads the pack into the cache, checks its SHA-256 against the announced one and hands the
 * file to import. The file is deleted either way.
 */
private fun receivePack(
    context: Context,
    network: DeviceNetwork,
    hash: String,
    import: (Uri) -> List<Story>
): List<Story> {
    val file = File(context.cacheDir, "download-${UUID.randomUUID()}.zip")
    try {
        network.downloadPack(hash, file)
        if (StoryStore.sha256(file) != hash) throw IOException("Пакет повреждён при загрузке")
        return import(Uri.fromFile(file))
    } finally {
        file.delete()
    }
}
