/*
 * Checks the client side of a sync. A client device holding one task per status talks to a plain
 * TCP server socket on loopback port 47474. The test expects its pending tasks as a start line,
 * JSON chunks of at most 200 characters and an end line. It expects that batch twice, then every
 * task marked sent once the test answers completed.
 */
package com.valralia.dynamic.tasks

import com.valralia.dynamic.domain.repository.TaskDBRepository
import com.valralia.dynamic.models.domain.task.TaskLocalUI
import com.valralia.dynamic.models.domain.task.TaskStatusEnum
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.koin.core.context.startKoin
import java.io.File
import java.io.PrintWriter
import java.net.InetAddress
import java.net.ServerSocket

class ClientSyncTest {
    @Test
    fun sendsPendingTasksInChunksAndMarksThemSentWhenCompleted(@TempDir dir: File) {
        val koin = startKoin { modules(deviceModule(File(dir, "client.db").path, "CLIENT")) }.koin
        val repository = koin.get<TaskDBRepository>()
        // Each task is named after a status and then given that status, so the database ends with
        // one task in each state; the 150-character parameters make the JSON long enough to need
        // several chunks.
        TaskStatusEnum.entries.forEach { repository.insertFrom(it.name, "t", "u", "te", "c", "r", "p".repeat(150)) }
        repository.loadTasks().forEach { repository.changeStatus(it.tasksGuid, TaskStatusEnum.valueOf(it.name)) }
        val pending = repository.loadTasks().filter { it.taskStatus != "SENT_TO_SERVER" }

        // The socket is bound before init so that the client's connection attempt finds it.
        ServerSocket(47474, 50, InetAddress.getLoopbackAddress()).use { server ->
            server.soTimeout = 30000
            GlobalBLETaskQueueManager.init()
            val socket = server.accept().apply { soTimeout = 40000 }
            val received = socket.getInputStream().bufferedReader()
            fun batch() = generateSequence { received.readLine() }.takeWhile { it != "end" }.toList()
            val messages = batch()
            assertEquals("start", messages.first())
            val chunks = messages.drop(1)
            assertTrue(chunks.size > 1 && chunks.all { it.length <= 200 })
            assertEquals(pending, Json.decodeFromString<List<TaskLocalUI>>(chunks.joinToString("")))

            // The client is expected to resend the identical batch while no answer has come.
            assertEquals(messages, batch())

            PrintWriter(socket.getOutputStream(), true).println("completed")
            val deadline = System.currentTimeMillis() + 5000
            // The status change comes asynchronously after the reply, so this polls every 100 ms
            // for up to five seconds.
            while (repository.loadTasks().any { it.taskStatus != "SENT_TO_SERVER" } && System.currentTimeMillis() < deadline) Thread.sleep(100)
            assertTrue(repository.loadTasks().all { it.taskStatus == "SENT_TO_SERVER" })
        }
    }
}
