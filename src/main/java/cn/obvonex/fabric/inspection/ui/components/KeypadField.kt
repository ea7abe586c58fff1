package cn.obvonex.fabric.inspection.ui.components

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

@Composable
fun KeypadField(
    label: String,
    value: Double,
    onValueChange: (Double) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The typed text is kept while it still reads as value, so partial input such as "1." stays.
    // A value changed from outside replaces it.
    var text by remember { mutableStateOf("") }
    val shown = if ((text.toDoubleOrNull() ?: 0.0) == value) {
        text
    } else if (value == value.toLong().toDouble()) {
        value.toLong().toString()
    } else {
        value.toString()
    }
    OutlinedTextField(
        value = shown,
        onValueChange = { input ->
            // Text that is not a number is refused; an empty field counts as 0.
            val parsed = if (input.isEmpty()) 0.0 else input.toDoubleOrNull()
            if (parsed != null) {
                text = input
                onValueChange(parsed)
            }
        },
        label = { Text(label) },
        singleLine = true,
        enabled = enabled,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        modifier = modifier,
    )
}
