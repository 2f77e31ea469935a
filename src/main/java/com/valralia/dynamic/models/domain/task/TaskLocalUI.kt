/*
 * One task row as nine strings in table column order, serializable so that task lists travel as
 * JSON.
 */
package com.valralia.dynamic.models.domain.task

import kotlinx.serialization.Serializable

@Serializable
data class TaskLocalUI(
    val tasksGuid: String,
    val name: String,
    val taskTypeGuid: String,
    val usersGuid: String,
    val tenantsGuid: String,
    val taskCreateDateTime: String,
    val taskReceiveDateTime: String,
    val parameters: String,
    val taskStatus: String
)
