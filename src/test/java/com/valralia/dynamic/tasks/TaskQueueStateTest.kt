/*
 * Checks the starting values of TaskQueueState and its syncEnabled rule.
 */
package com.valralia.dynamic.tasks

import com.valralia.dynamic.models.domain.task.TaskLocalUI
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TaskQueueStateTest {
    private fun task(status: String) = TaskLocalUI("g-$status", "n", "t", "u", "te", "c", "r", "p", status)

    @Test
    fun initStateSelectsAllAndSyncFollowsPendingTasks() {
        val state = TaskQueueState.InitState
        assertEquals(listOf(0), state.currentStatus.selectedIds)
        assertFalse(state.showSettings)
        // Drop-down ids are 0 for All and then count up from 1 in TaskStatusEnum order.
        assertEquals(listOf(0 to "All", 1 to "CREATED", 2 to "RECEIVED", 3 to "SENT_TO_SERVER"), state.statuses.map { it.id to it.text })
        assertFalse(state.syncEnabled)

        // syncEnabled is expected to be true when any task isn't SENT_TO_SERVER, and false for an
        // empty list or one where every task is sent.
        assertTrue(state.copy(tasks = listOf(task("SENT_TO_SERVER"), task("CREATED"))).syncEnabled)
        assertTrue(state.copy(tasks = listOf(task("RECEIVED"))).syncEnabled)
        assertFalse(state.copy(tasks = listOf(task("SENT_TO_SERVER"))).syncEnabled)
    }
}
