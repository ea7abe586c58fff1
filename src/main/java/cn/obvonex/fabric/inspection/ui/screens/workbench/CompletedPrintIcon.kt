/*
 * Builds the content of a print button row: an 18 dp print icon with no content description, a 6
 * dp gap, then a text chosen by ui.printing. The content is a composable lambda held in a field,
 * and invoke hands it the caller's RowScope, composer and change flags.
 */
package cn.obvonex.fabric.inspection.ui.screens.workbench

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CompletedPrintIcon(
    private val ui: WorkbenchViewModel.UiState,
) : Function3<RowScope, Composer, Int, Unit> {
    /**
     * ui.printing is read only when this lambda runs, but ui itself is fixed at construction, so
     * showing a newer UiState takes a new instance.
     */
    private val content: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Print,
            null,
            Modifier
                .size(
                    18.dp
                )
        )
        Spacer(
            Modifier
                .width(
                    6.dp
                )
        )
        Text(
            if (ui.printing) "打印中…" else "打印标签"
        )
    }

    // Runs the composable content with the caller's composer. The compiled content is a
    // ComposableLambda: a cast to a function type of arity other than 2 would be refused.
    override fun invoke(
        rowScope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        (content as ComposableLambda)(rowScope, composer, changed)
    }
}
