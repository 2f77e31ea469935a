/*
 * Describes the items a drop-down shows and the ids a multi-select has picked.
 */
package com.valralia.designsystem.drop_down

interface DropDownItem {
    val id: Int
    val text: String
}

data class DropDownMultiSelectState(val selectedIds: List<Int>)
