/*
 * Shows a dialog where the user picks either a fixed default upload server or a custom URL, then
 * passes the chosen URL to onConfirm. It keeps three pieces of Compose state: the selected option
 * key ("default" or "custom"), the typed custom URL and whether the dropdown is open.
 * ExposedDropdownMenuContent reads the key and writes it back only through callbacks. Save reports
 * the URL for the current key and then calls onDismiss, so the caller gets both calls in that
 * order. Cancel or a dismiss request calls only onDismiss.
 */
package eu.elnotia.loguploader.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ExposedDropdownMenuBox
import androidx.compose.material.ExposedDropdownMenuBoxScope
import androidx.compose.material.ExposedDropdownMenuDefaults
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import eu.elnotia.loguploader.R

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun AdvancedServerDialog(
    initialBaseUrl: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // The match below is exact, so the same address without the trailing slash opens the dialog as
    // "custom".
    val defaultUrl = "https://uploads.server.example/"
    
    // Determine initial option
    val initialOption = if (initialBaseUrl == defaultUrl) "default" else "custom"
    // remember has no key, so if initialBaseUrl changes while the dialog is shown, these values keep
    // their first state.
    var selectedOption by remember { mutableStateOf(initialOption) }
    // When the dialog opens on the default, the custom field starts empty rather than holding the
    // default URL.
    var customUrlText by remember { mutableStateOf(if (initialOption == "custom") initialBaseUrl else "") }
    var expanded by remember { mutableStateOf(false) }

    // The second element of each pair is the key stored in selectedOption, and the first is the
    // shown label, which for the default embeds defaultUrl.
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
                        onConfirm(defaultUrl)
                    } else {
                        // The custom text is passed exactly as typed, so an empty field confirms
                        // an empty string.
                        onConfirm(customUrlText)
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
        title = { Text(stringResource(R.string.custom_server_title)) },
        text = {
            Column {
                Text(stringResource(R.string.choose_server_option))
                Spacer(modifier = Modifier.height(8.dp))
                
                // The callback flips the current state and ignores the value it is given, so each
                // tap on the field toggles the menu.
                ExposedDropdownMenuBox(
                    expanded = expanded,
                    onExpandedChange = { expanded = !expanded }
                ) {
                    // This writes both the menu state and the selected key straight back into this
                    // dialog's state.
                    ExposedDropdownMenuContent(
                         options = options,
                         expanded = expanded,
                         selected = selectedOption,
                         onExpandedChange = { expanded = it },
                         onSelected = { selectedOption = it }
                    )
                }
                
                // Switching to "default" hides this field but keeps customUrlText, so switching
                // back shows the earlier text again.
                if (selectedOption == "custom") {
                    Spacer(modifier = Modifier.height(12.dp))
                    OutlinedTextField(
                        value = customUrlText,
                        onValueChange = { customUrlText = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.server_url)) },
                        singleLine = true
                    )
                }

                Spacer(modifier = Modifier.height(12.dp))
                // This previews the URL Save would report for the current selection.
                Text(
                    text = stringResource(R.string.active_server_url, if (selectedOption == "default") defaultUrl else customUrlText),
                    fontSize = 12.sp,
                    color = Color.Gray
                )
            }
        }
    )
}

/**
 * Read-only field with the selected option's label, and the menu of the options under it.
 * Each option is a label and the value handed to onSelected.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun ExposedDropdownMenuBoxScope.ExposedDropdownMenuContent(
    options: List<Pair<String, String>>,
    expanded: Boolean,
    selected: String,
    onExpandedChange: (Boolean) -> Unit,
    onSelected: (String) -> Unit
) {
    // The field shows the label whose key equals selected; if no key matches, it shows an empty
    // string.
    OutlinedTextField(
        value = options.firstOrNull { it.second == selected }?.first ?: "",
        onValueChange = {},
        readOnly = true,
        modifier = Modifier.fillMaxWidth(),
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) }
    )
    // Closing the menu by tapping outside leaves the selection unchanged.
    ExposedDropdownMenu(expanded = expanded, onDismissRequest = { onExpandedChange(false) }) {
        // Choosing an item reports its key first and then closes the menu.
        options.forEach { (label, value) ->
            DropdownMenuItem(onClick = {
                onSelected(value)
                onExpandedChange(false)
            }) {
                Text(label)
            }
        }
    }
}
