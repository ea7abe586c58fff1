/*
 * Gives every item the same null content type, and an index outside items still throws.
 */
package cn.obvonex.fabric.inspection.ui.screens.workbench

class ItemContentTypeFunction(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
