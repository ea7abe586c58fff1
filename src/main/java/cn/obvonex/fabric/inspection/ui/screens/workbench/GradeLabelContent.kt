/*
 * Draws a grade badge's text: the label InspectionRoll.gradeLabelOf gives for grade, in bold
 * titleSmall, coloured by gradeColor(grade), padded 10 dp horizontally and 3 dp vertically.
 */
package cn.obvonex.fabric.inspection.ui.screens.workbench

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.obvonex.fabric.inspection.data.model.InspectionRoll

internal class GradeLabelContent(
    private val grade: String,
) : Function2<Composer, Int, Unit> {
    /**
     * grade is fixed at construction, so the label and its colour change only when an instance
     * with another grade is composed.
     */
    private val content: @Composable () -> Unit = {
        Text(
            InspectionRoll.gradeLabelOf(grade),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
            color = gradeColor(
                grade
            ),
            modifier = Modifier
                .padding(10.dp, 3.dp)
        )
    }

    // Runs the composable content with the caller's composer.
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, changed: Int) {
        (content as Function2<Composer, Int, Unit>)(composer, changed)
    }
}
