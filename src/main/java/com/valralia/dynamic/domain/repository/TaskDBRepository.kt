/*
 * Keeps tasks in one SQLite table over a single JDBC connection that the repository opens once.
 * The constructor creates the table, loadTasks reads every row into a TaskLocalUI, and insertFrom
 * and changeStatus write through the shared binding helper update. Rows are read by column
 * position. The column order in CREATE and the constructor order of TaskLocalUI must therefore
 * stay in step.
 */
package com.valralia.dynamic.domain.repository

import com.valralia.dynamic.models.domain.task.TaskLocalUI
import com.valralia.dynamic.models.domain.task.TaskStatusEnum
import java.sql.DriverManager
import java.util.UUID

class TaskDBRepository(databaseFile: String) {

    /**
     * IF NOT EXISTS skips creation when the table is already there, so reopening an existing file
     * keeps its rows.
     */
    private val connection = DriverManager.getConnection("jdbc:sqlite:$databaseFile").apply {
        createStatement().use {
            it.execute("CREATE TABLE IF NOT EXISTS tasks (tasksGuid TEXT PRIMARY KEY, name TEXT, taskTypeGuid TEXT, usersGuid TEXT, " +
                    "tenantsGuid TEXT, taskCreateDateTime TEXT, taskReceiveDateTime TEXT, parameters TEXT, taskStatus TEXT)")
        }
    }

    fun loadTasks(): List<TaskLocalUI> = connection.createStatement().use { statement ->
        val rows = statement.executeQuery("SELECT * FROM tasks")
        // generateSequence stops at the first null, which comes once rows.next() moves past the
        // last row; an empty table gives an empty list.
        generateSequence {
            if (!rows.next()) null
            else TaskLocalUI(rows.getString(1), rows.getString(2), rows.getString(3), rows.getString(4), rows.getString(5),
                rows.getString(6), rows.getString(7), rows.getString(8), rows.getString(9))
        }.toList()
    }

    /**
     * Returns the number of rows changed, so an unknown guid gives 0.
     */
    fun changeStatus(tasksGuid: String, status: TaskStatusEnum) =
        update("UPDATE tasks SET taskStatus = ? WHERE tasksGuid = ?", status.name, tasksGuid)

    /**
     * The guid is always a fresh random UUID and the status always starts as RECEIVED, whatever
     * task is being stored.
     */
    fun insertFrom(name: String, taskTypeGuid: String, usersGuid: String, tenantsGuid: String,
                   taskCreateDateTime: String, taskReceiveDateTime: String, parameters: String) =
        update("INSERT INTO tasks VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", UUID.randomUUID().toString(), name, taskTypeGuid,
            usersGuid, tenantsGuid, taskCreateDateTime, taskReceiveDateTime, parameters, TaskStatusEnum.RECEIVED.name)

    /**
     * JDBC parameters count from 1, hence index + 1; values bind in order to the ? marks.
     */
    private fun update(sql: String, vararg values: String) = connection.prepareStatement(sql).use { statement ->
        values.forEachIndexed { index, value -> statement.setString(index + 1, value) }
        statement.executeUpdate()
    }
}
