/*
 * Holds a task queue's state: the tasks, a multi-select status filter, a settings flag and an
 * optional BLE type. The filter options in statuses and the syncEnabled flag are both derived
 * once, when an instance is built.
 */
package com.valralia.dynamic.tasks

import com.valralia.designsystem.drop_down.DropDownItem
import com.valralia.designsystem.drop_down.DropDownMultiSelectState
import com.valralia.dynamic.models.domain.task.TaskLocalUI
import com.valralia.dynamic.models.domain.task.TaskStatusEnum

/**
 * Because statuses and syncEnabled are declared in the body, equals ignores them, but copy
 * recomputes them.
 */
data class TaskQueueState(val tasks: List<TaskLocalUI>, val currentStatus: DropDownMultiSelectState, val showSettings: Boolean, val currentBLE : BLEType? = null) {
    companion object{
        /**
         * Selects id 0 ("All") with no tasks, so syncEnabled starts false.
         */
        val InitState = TaskQueueState( tasks = listOf(),
                                        currentStatus = DropDownMultiSelectState(listOf(0)),
                                        showSettings = false)
    }
    // "All" entry first, then one entry per task status
    val statuses = listOf<DropDownItem>(object : DropDownItem {
                                            override val id: Int = 0
                                            override val text: String = "All"
                                        }) + TaskStatusEnum.entries.map {
                                            object : DropDownItem {
                                                /**
                                                 * Offset by one so status ids never clash with
                                                 * "All"; ordinal 2 becomes id 3.
                                                 */
                                                override val id: Int = it.ordinal + 1
                                                override val text: String = it.name
                                            }
                                        }
    // Sync is possible while any task is still pending
    val syncEnabled:Boolean = this.tasks.any { (it.taskStatus == "CREATED" )||
                                               (it.taskStatus == "RECEIVED") }
}
