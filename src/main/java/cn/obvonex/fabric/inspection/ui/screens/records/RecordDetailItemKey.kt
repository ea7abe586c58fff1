/*
 * Maps a list index to its item, then to that item's key.
 */
package cn.obvonex.fabric.inspection.ui.screens.records

internal class RecordDetailItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
