package com.valralia.dynamic.domain.repository

import com.valralia.dynamic.models.domain.task.TaskLocalUI
import com.valralia.dynamic.models.domain.task.TaskStatusEnum
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class TaskDBRepositoryTest {
    @Test
    fun storesReceivedTaskAndChangesItsStatus(@TempDir dir: File) {
        val repository = TaskDBRepository(File(dir, "tasks.db").path)
        repository.insertFrom("n", "t", "u", "te", "c", "r", "p")
        val stored = repository.loadTasks().single()
        assertEquals(TaskLocalUI(stored.tasksGuid, "n", "t", "u", "te", "c", "r", "p", "RECEIVED"), stored)
        assertEquals(36, stored.tasksGuid.length)

        repository.changeStatus(stored.tasksGuid, TaskStatusEnum.SENT_TO_SERVER)
        assertEquals(stored.copy(taskStatus = "SENT_TO_SERVER"), repository.loadTasks().single())
    }
}
