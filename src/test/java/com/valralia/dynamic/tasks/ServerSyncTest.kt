/*
 * Checks the server side of a sync. A server device receives task batches over loopback TCP. It
 * must store each task as a new RECEIVED row with a fresh guid and answer completed. A batch that
 * isn't a valid task list must be dropped with no answer. The server must also print its console
 * lines and keep chunks from different senders apart.
 */
package com.valralia.dynamic.tasks

import com.valralia.dynamic.domain.repository.TaskDBRepository
import com.valralia.dynamic.models.domain.task.TaskLocalUI
import com.valralia.platform.ble.chat.BleServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import org.koin.core.context.startKoin
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.io.PrintWriter
import java.net.InetAddress
import java.net.Socket
import java.net.SocketTimeoutException

class ServerSyncTest {
    @Test
    fun storesEveryReceivedTaskAndAnswersCompleted(@TempDir dir: File) {
        val koin = startKoin { modules(deviceModule(File(dir, "server.db").path, "SERVER")) }.koin
        // System.out is captured so the listener's printed lines can be checked later.
        val console = ByteArrayOutputStream().also { System.setOut(PrintStream(it, true)) }
        // runBlocking waits for initListener to finish before the server starts.
        runBlocking { GlobalBLETaskQueueManager.initListener() }
        koin.get<BleServer>().start()
        val socket = Socket(InetAddress.getLoopbackAddress(), 47474).apply { soTimeout = 3000 }
        val out = PrintWriter(socket.getOutputStream(), true)
        val answers = socket.getInputStream().bufferedReader()
        fun send(vararg lines: String) {
            lines.forEach(out::println)
            assertEquals("completed", answers.readLine())
        }
        val tasks = listOf("CREATED", "RECEIVED").map { TaskLocalUI("", it, "t", "u", "te", "c", "r", "p".repeat(150), it) }

        send("start", *Json.encodeToString(tasks).chunked(200).toTypedArray(), "end")
        val stored = koin.get<TaskDBRepository>().loadTasks()
        // Guids are blanked before comparing because the repository assigns random ones, and the
        // status becomes RECEIVED whatever was sent.
        assertEquals(tasks.map { it.copy(taskStatus = "RECEIVED") }, stored.map { it.copy(tasksGuid = "") })

        out.println("start\nnot a task list\nend")
        // No answer within the 3-second read timeout shows that the bad batch was dropped without
        // a reply.
        assertThrows<SocketTimeoutException> { answers.readLine() }
        assertEquals(stored, koin.get<TaskDBRepository>().loadTasks())
        assertTrue(console.toString().lines().containsAll(listOf("Advertising — waiting for clients", "1 client connected", "Received")))

        val data = Json.encodeToString(tasks)
        // The start from sender b must not disturb the buffer of sender a. The two halves of a,
        // split at 99 characters, still join into the full list, so the stored count doubles.
        listOf("a" to "start", "a" to data.take(99), "b" to "start", "a" to data.drop(99), "a" to "end")
            .forEach { (sender, message) -> GlobalBLETaskQueueManager.handleMessage(sender, message) }
        assertEquals(stored.size * 2, koin.get<TaskDBRepository>().loadTasks().size)
    }
}
