package eu.elnotia.loguploader.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.ExposedDropdownMenuBox
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import eu.elnotia.loguploader.R

@Composable
fun AdvancedServerDialog(
    currentUrl: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit
) {
    val defaultUrl = "https://uploads.server.example/"
    
    // Determine initial option
    val initialOption = if (currentUrl == defaultUrl) "default" else "custom"
    // remember has no key, so if currentUrl changes while the dialog is shown, these values keep
    // their first state.
    var selectedOption by remember { mutableStateOf(initialOption) }
    // The field starts empty when the current URL is the default, so choosing "custom" shows a
    // blank box.
    var customUrlText by remember { mutableStateOf(if (initialOption == "custom") currentUrl else "") }
    var expanded by remember { mutableStateOf(false) }

    val options = listOf(
        Pair(stringResource(R.string.default_server_option, defaultUrl), "default"),
        Pair(stringResource(R.string.custom_server_option), "custom")
    )

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { 
                    if (selectedOption == "default") {
                        onSave(defaultUrl)
                    } else {
                        // The text is passed on exactly as typed.
                        onSave(customUrlText)
                    }
                    onDismiss()
                }
            ) {
                Text(stringResource(R.string.save))
            }
        },
        dismissButton = {
            Button(onClick = onDismiss) {
                Text(stringResource(R.string.cancel))
            }
        },
        title = { Text(stringResource(R.string.advanced_settings)) },
        text = {
            Column {
                Text(stringResource(R.string.choose_server_option))
                Spacer(modifier = Modifier.height(8.dp))
                
                ExposedDropdownMenuBox(
                    expanded = expanded,
                    onExpandedChange = { expanded = !expanded }
                ) {
                    ExposedDropdownMenuContent(
                         options = options,
                         expanded = expanded,
                         selected = selectedOption,
                         onExpandedChange = { expanded = it },
                         onSelected = { selectedOption = it }
                    )
                }
                
                // Hiding the field keeps customUrlText, so switching to "default" and back
                // restores the typed URL.
                if (selectedOption == "custom") {
                    Spacer(modifier = Modifier.height(12.dp))
                    OutlinedTextField(
                        value = customUrlText,
                        onValueChange = { customUrlText = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.server_url_placeholder)) },
                        singleLine = true
                    )
                }

                Spacer(modifier = Modifier.height(12.dp))
                // This previews the unsaved choice and updates with each keystroke.
                Text(
                    text = stringResource(R.string.active_server_url, if (selectedOption == "default") defaultUrl else customUrlText),
                    fontSize = 12.sp,
                    color = Color.Gray
                )
            }
        }
    )
}
