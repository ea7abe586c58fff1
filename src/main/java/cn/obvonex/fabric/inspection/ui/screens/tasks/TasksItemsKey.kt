/*
 * Adapts a per-task key function to the index-based key lookup that LazyListScope.items takes.
 */
package cn.obvonex.fabric.inspection.ui.screens.tasks

import cn.obvonex.fabric.inspection.data.model.QualityTask

internal class TasksItemsKey(private val key: (QualityTask) -> Any, private val items: List<QualityTask>) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
