/*
 * Resolves a list index to its item and returns that item's content type.
 */
package cn.obvonex.fabric.inspection.ui.screens.records

internal class RecordsScreenItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
