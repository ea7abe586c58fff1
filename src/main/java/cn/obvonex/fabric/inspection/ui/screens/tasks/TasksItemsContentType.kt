/*
 * Adapts a per-task content-type function to the index-based lookup that LazyListScope.items
 * takes.
 */
package cn.obvonex.fabric.inspection.ui.screens.tasks

import cn.obvonex.fabric.inspection.data.model.QualityTask

internal class TasksItemsContentType(private val contentType: (QualityTask) -> Any?, private val items: List<QualityTask>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
