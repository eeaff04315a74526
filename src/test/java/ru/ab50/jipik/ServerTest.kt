/*
 * Runs the session against a local HTTP server on port 8765, against a bare socket, or with
 * nothing listening. The server is a python3 process started per test from stubs/server.py with a
 * pack built from the given stories. The tests cover admission from pending code to approval,
 * keeping the old stories when the server cannot be reached, storing only the stories within 30 km
 * of a fix, a queued question answered through to acknowledgement, and a question kept after its
 * fetch fails. call reaches the server directly, and stopServer ends the process after each test.
 */
package ru.ab50.jipik

import android.Manifest
import android.os.Looper
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.time.Duration
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServerTest {
    /**
     * Null in tests that start no server, so stopServer does nothing there.
     */
    private var server: Process? = null

    /** Starts the stand-in on 8765 with a pack of the given stories and waits until it answers. */
    private fun startServer(vararg stories: PackStory) {
        val pack = File.createTempFile("server", ".zip").apply { deleteOnExit() }
        writePack(pack, *stories)
        // The output is discarded, so the process never stalls on a full pipe that nobody reads.
        server = ProcessBuilder("python3", "stubs/server.py", "--pack", pack.path)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        val end = System.currentTimeMillis() + 10_000
        // Polls every 50 ms until a TCP connect succeeds; check fails the test once the process
        // has exited or 10 s have passed.
        while (runCatching { Socket("127.0.0.1", 8765).close() }.isFailure) {
            check(server!!.isAlive && System.currentTimeMillis() < end) { "server did not start" }
            Thread.sleep(50)
        }
    }

    @After
    fun stopServer() {
        // waitFor lets the process end fully before the next test starts another server on the
        // same port.
        server?.run { destroy(); waitFor() }
    }

    /**
     * Returns only the status code; by default the installation header is sent empty.
     */
    private fun call(method: String, path: String, installation: String = "") =
        (URL("http://127.0.0.1:8765$path").openConnection() as HttpURLConnection).run {
            requestMethod = method
            setRequestProperty("X-Installation-Id", installation)
            responseCode.also { disconnect() }
        }

    /** Registers the session's device and has the administrator approve it. */
    private fun approved(session: GuideSession) {
        // connectServer registers the device, which gives the session its deviceCode; the approval
        // is then posted for that code.
        session.connectServer()
        settle { !session.busy }
        assertEquals(200, call("POST", "/admin/devices/${session.deviceCode}/approved"))
    }

    @Test
    fun pendingDeviceIsRefusedUntilApprovedThenDownloadsThePack() {
        startServer(PackStory("a"), PackStory("b"))
        val session = GuideSession(app)
        session.connectServer()
        settle { !session.busy }
        assertEquals("Передайте код администратору и после одобрения нажмите «Проверить допуск»", session.deviceStatus)
        // A pending device gets a six-digit code, and its download is refused with the server's
        // message while the earlier stories are kept.
        assertTrue(session.deviceCode.matches(Regex("\\d{6}")))
        session.downloadFromServer()
        settle { !session.busy }
        assertEquals("Загрузка не завершена: Устройство не одобрено. Прежний запас сохранён", session.status)
        // After approval a second connectServer reports the device as approved, and the download
        // replaces the stories with a and b in pack order.
        assertEquals(200, call("POST", "/admin/devices/${session.deviceCode}/approved"))
        session.connectServer()
        settle { !session.busy }
        assertEquals("Устройство одобрено. Сервер доступен", session.deviceStatus)
        session.downloadFromServer()
        settle { !session.busy }
        assertEquals("Пакет сохранён. Можно слушать без LTE", session.status)
        assertEquals(listOf("a", "b"), session.stories.map { it.id })
    }

    @Test
    fun serverDownKeepsTheStoredStories() {
        // No server is started here, so every connection attempt fails.
        val session = GuideSession(app)
        session.importPack(writePack(File(app.cacheDir, "old.zip"), PackStory("old")))
        settle { !session.busy }
        session.connectServer()
        settle { !session.busy }
        // The status is also the assertion message, so a failure shows the text the session
        // actually produced.
        assertTrue(session.deviceStatus, session.deviceStatus.startsWith("Не удалось подключиться: "))
        session.downloadFromServer()
        settle { !session.busy }
        assertTrue(session.status, session.status.startsWith("Загрузка не завершена: "))
        assertEquals(listOf("old"), session.stories.map { it.id })
    }

    @Test
    fun approvedFixStoresTheStoriesWithin30Km() {
        // The fix below is about 1.3 km from near (0.01° of latitude is about 1.1 km, 0.01° of
        // longitude at this latitude about 0.6 km), while far lies hundreds of kilometres away, so
        // only near falls within 30 km.
        startServer(PackStory("near", StoryPlace(55.75, 37.62, 100.0)), PackStory("far", StoryPlace(59.93, 30.31, 100.0)))
        online()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val session = GuideSession(app)
        approved(session)
        session.startGuidance()
        // The fix is sent only after the session knows it is approved and has no work in progress.
        settle { session.serverApproved && !session.busy }
        gpsFix(55.76, 37.63)
        settle { session.cacheStatus == "Рассказы из области 30 км сохранены" }
        assertEquals(listOf("near"), session.stories.map { it.id })
        session.stopGuidance()
    }

    @Test
    fun queuedQuestionIsAnsweredPlayedRememberedAndAcknowledged() {
        // A server with an empty pack is enough, since this test only needs the question and reply
        // endpoints.
        startServer()
        online()
        playableAudio()
        val id = UUID.randomUUID().toString()
        // The question goes into the queue file before the session exists, as if it had been saved
        // in an earlier run.
        DeferredQuestions(QuestionFile(app)).enqueue(id, "Где мы?", "[]")
        val session = GuideSession(app)
        approved(session)
        session.startGuidance()
        val answer = "Ответ на вопрос «Где мы?»."
        // The status first shows the answer's text and then the prompt for a follow-up question.
        settle { session.status == answer }
        settle { session.status == "Для продолжения скажи «Джипик» и вопрос" }
        val history = AudioReplies(app).history()
        assertTrue(history, "Где мы?" in history && answer in history)
        // Once the answer has played, the question is gone from the queue file.
        assertTrue(DeferredQuestions(QuestionFile(app)).snapshot().isEmpty())
        // The next pass of the delivery loop, five seconds on, tells the server the reply arrived,
        // and the server forgets it. (Reading the reply's file here could race the app's write.)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // A GET as this installation answers 404 once the server has forgotten the reply.
        settle { call("GET", "/replies/$id", session.installationId) == 404 }
        session.stopGuidance()
    }

    @Test
    fun packOrStoryStartedWhileAnAnswerIsFetchedKeepsTheQuestion() {
        online()
        playableAudio()
        val id = UUID.randomUUID().toString()
        DeferredQuestions(QuestionFile(app)).enqueue(id, "Где мы?", "[]")
        val session = GuideSession(app)
        // In place of the server: the question's request is held unanswered, all else is refused.
        val asked = LinkedBlockingQueue<Socket>()
        ServerSocket(8765).use { server ->
            thread(isDaemon = true) {
                while (true) {
                    val socket = runCatching { server.accept() }.getOrNull() ?: break
                    // Only the first request line is read; a POST /questions socket is kept open
                    // without a reply, and every other request is closed at once.
                    if (socket.getInputStream().bufferedReader().readLine()?.startsWith("POST /questions") == true) asked += socket else socket.close()
                }
            }
            session.startGuidance()
            // At this point the app's question request is waiting on the held socket.
            settle { asked.isNotEmpty() && !session.busy }
            // A pack import and a story are started while that request is still open.
            session.importPack(writePack(File(app.cacheDir, "pack.zip"), PackStory("a")))
            settle { !session.busy }
            session.next()
            settle { session.status == "Рассказ a" }
            // With the server gone, HttpURLConnection's retry of the POST fails as well.
            server.close()
            // Closing the held socket ends the app's request with no response.
            asked.take().close()
            settle { session.status.startsWith("Ответ пока недоступен: ") }
        }
        session.stopGuidance()
        // The failed fetch puts the question back to be asked again.
        assertEquals(listOf(id), DeferredQuestions(QuestionFile(app)).snapshot().map { it.id })
    }
}
