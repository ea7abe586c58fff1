/*
 * Draws one lazy-list row, showing the inspection roll at the given index as a detail row.
 */
package cn.obvonex.fabric.inspection.ui.screens.records

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.obvonex.fabric.inspection.data.model.InspectionRoll

internal class RecordDetailItemContent(
    private val items: List<Any?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Any item that is not a roll throws ClassCastException here.
        val roll = items[index] as InspectionRoll

        RollDetailRow(roll)
    }
}
