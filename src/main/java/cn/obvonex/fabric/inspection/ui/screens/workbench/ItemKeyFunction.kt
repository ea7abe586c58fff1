/*
 * Makes a lazy-list key for an index by passing the index and items[index] to key.
 */
package cn.obvonex.fabric.inspection.ui.screens.workbench

class ItemKeyFunction(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any =
        key(
            index,
            items[index]
        )
}
