/*
 * Task lifecycle states, stored in the database under their names.
 */
package com.valralia.dynamic.models.domain.task

enum class TaskStatusEnum { CREATED, RECEIVED, SENT_TO_SERVER }
