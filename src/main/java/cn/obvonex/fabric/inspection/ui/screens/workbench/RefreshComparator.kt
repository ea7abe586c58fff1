/*
 * Orders defect dictionary entries ascending by sort field, nulls first if any.
 */
package cn.obvonex.fabric.inspection.ui.screens.workbench

import cn.obvonex.fabric.inspection.data.model.DefectDict
import kotlin.comparisons.compareValues

class RefreshComparator : Comparator<DefectDict> {
    override fun compare(a: DefectDict, b: DefectDict) = compareValues(a.sort, b.sort)
}
