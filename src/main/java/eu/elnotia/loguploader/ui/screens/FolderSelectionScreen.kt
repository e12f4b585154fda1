/*
 * Shows a screen where the user picks a log folder through the system document picker, then lists
 * that folder's .log and .txt files, newest first, marking any whose name is in the view model's
 * uploaded set. The saved folder URI from AppViewModel drives a LaunchedEffect, which reads the
 * folder's children on the IO dispatcher through listFilesInFolderIO and stores the names in local
 * state for the right-hand column. When no URI is saved, findExistingDefaultFolder looks for a
 * known flight-record directory and, if one exists, a dialog offers to open the picker. A picked
 * folder is handed to the view model, and the effect reloads whenever the saved URI changes.
 */
package eu.elnotia.loguploader.ui.screens

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.PermMedia
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import eu.elnotia.loguploader.R
import eu.elnotia.loguploader.viewmodel.AppViewModel
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Lays out the folder controls on the left and the file list on the right. Scan progress and the
 * in-flight queue count come from the view model, while the folder name, file list and dialog
 * flags are local state.
 */
@Composable
fun FolderSelectionScreen(viewModel: AppViewModel, navController: NavController) {
    val context = LocalContext.current
    val uploadedFiles by viewModel.uploadedFiles.collectAsState()
    val folderUri by viewModel.folderUri.collectAsState()
    // The scanning flag and in-flight count show their initial values, false and 0, until their
    // flows first emit.
    val scanning by viewModel.isScanning.collectAsState(initial = false)
    val inflight by viewModel.inflightCount.collectAsState(initial = 0)

    // These values are held with remember, so they survive recomposition but start over when the
    // composable leaves the composition.
    var folderName by remember { mutableStateOf<String?>(null) }
    var files by remember { mutableStateOf<List<String>>(emptyList()) }
    var isLoadingFiles by remember { mutableStateOf(false) }
    var showAskUseExistingFolder by remember { mutableStateOf(false) }
    var existingFolder by remember { mutableStateOf<String?>(null) }

    // When the saved SAF URI changes (or on first composition), update UI with name and files
    // Carga la lista SIEMPRE que cambia folderUri
    LaunchedEffect(folderUri) {
        // A blank saved string counts as no folder, so the else branch runs for both blank and
        // null.
        val uri = folderUri?.takeIf { it.isNotBlank() }?.let { Uri.parse(it) }
        if (uri != null) {
            // The spinner flag is raised before listing and cleared after it, so the right column
            // shows the indicator instead of a stale or empty list.
            isLoadingFiles = true
            // The name is set before the slow listing, so the card shows the new folder while its
            // files load.
            folderName = extractFolderName(uri)
            try {
                files = withContext(Dispatchers.IO) { listFilesInFolderIO(context, uri) }
            } catch (e: SecurityException) {
                // A SecurityException means the saved tree can no longer be read, so the saved URI
                // is cleared and the name and list are reset together.
                viewModel.clearFolderUri() // Resetea preferencia si SecurityException
                files = emptyList()
                folderName = null
            } catch (e: CancellationException) {
                // A newer folder's effect owns the list and the spinner now.
                throw e
            } catch (e: Exception) {
                // Other failures are only logged; the list is emptied but the folder name stays,
                // so the card still shows the folder and the right column shows the no-files text.
                Timber.tag("FolderSelectionScreen").e(e, "No se pudo listar $uri")
                files = emptyList()
            }
            // This is skipped when the effect is cancelled, because the CancellationException is
            // rethrown above.
            isLoadingFiles = false
        } else {
            folderName = null
            files = emptyList()
            // Only the first existing known directory is offered; its path is used for the dialog
            // text, not to open it directly.
            val candidate = findExistingDefaultFolder()
            if (candidate != null) {
                existingFolder = candidate.absolutePath
                showAskUseExistingFolder = true
            }
        }
    }

    // The picker returns null when the user backs out, and in that case the saved folder is left
    // unchanged.
    val folderLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri: Uri? ->
        if (uri != null) {
            viewModel.updateFolderUri(uri)
        }
    }

    // The dialog needs both the flag and a detected path, so it stays hidden after dismissal even
    // though existingFolder keeps its value.
    if (showAskUseExistingFolder && existingFolder != null) {
        // Confirming launches the picker with a null start location, so the detected folder is
        // named in the message but not preselected.
        AlertDialog(
            onDismissRequest = { showAskUseExistingFolder = false },
            confirmButton = {
                TextButton(onClick = {
                    folderLauncher.launch(null)
                    showAskUseExistingFolder = false
                }) { Text(stringResource(R.string.select_button)) }
            },
            dismissButton = {
                TextButton(onClick = {
                    showAskUseExistingFolder = false
                }) { Text(stringResource(R.string.cancel_button)) }
            },
            title = { Text(stringResource(R.string.folder_detected_title)) },
            text = { Text(stringResource(R.string.folder_detected_message, existingFolder ?: "")) }
        )
    }

    // The two columns split the width 45 to 55 after the 24 dp gap.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 24.dp, end = 24.dp, bottom = 24.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.Top
    ) {
        // LEFT: logo y controles
        Column(
            modifier = Modifier
                .weight(0.45f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Logo alineado a la izquierda
            Image(
                painter = painterResource(id = R.drawable.logo),
                contentDescription = null,
                modifier = Modifier.size(100.dp)
            )

            // Botón para ir a login
            Box(
                modifier = Modifier
                    .fillMaxWidth(),
                contentAlignment = Alignment.CenterStart
            ) {
                // Both buttons sit in one full-width Box: the first stays at the start and the
                // second is pushed to the end by its own alignment.
                IconButton(
                    onClick = { navController.navigate("login") { } },
                    modifier = Modifier.size(48.dp)
                ) {
                    Icon(Icons.Default.Person, contentDescription = stringResource(R.string.change_credentials))
                }
                IconButton(
                    onClick = { navController.navigate("media_folder_selection") },
                    modifier = Modifier.size(48.dp).align(Alignment.CenterEnd)
                ) {
                    Icon(Icons.Default.PermMedia, contentDescription = "Carpeta de medios")
                }
            }

            // Ruta actual
            Text(
                text = stringResource(id = R.string.actual_path),
                modifier = Modifier.align(Alignment.Start).offset(y = (-24).dp),
                style = MaterialTheme.typography.subtitle1.copy(fontWeight = FontWeight.Bold)
            )

            // The card shows a progress bar only while scanning, with the folder name or a prompt
            // below it.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .offset(y = (-16).dp),
                shape = MaterialTheme.shapes.medium,
                backgroundColor = MaterialTheme.colors.surface,
                elevation = 6.dp
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    if (scanning) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        Spacer(modifier = Modifier.height(8.dp))
                    }
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Folder, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(modifier = Modifier.width(12.dp))
                        Text(folderName ?: stringResource(R.string.select_folder), fontSize = 12.sp)
                        Spacer(modifier = Modifier.weight(1f))
                        // The queue count appears only when at least one item is in flight.
                        if (inflight > 0) {
                            Text("En cola: $inflight", fontSize = 11.sp)
                        }
                    }
                }
            }
            Button(
                onClick = { folderLauncher.launch(null) },
                modifier = Modifier.align(Alignment.CenterHorizontally)
            ) {
                // The label switches from choose to change once a non-blank URI is saved.
                Text(stringResource(if (folderUri.isBlank()) R.string.choose_folder else R.string.change_folder))
            }
        }

        // RIGHT: lista completa de logs (scroll)
        Column(
            modifier = Modifier
                .weight(0.55f)
                .fillMaxHeight()
                .padding(top = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Three states are shown: a spinner while loading, the list when names exist, and the
            // no-files text otherwise, which also covers failed or invalid folders.
            if (isLoadingFiles) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (files.isNotEmpty()) {
                Text(
                    text = stringResource(R.string.file_list),
                    modifier = Modifier.padding(bottom = 8.dp).align(Alignment.Start),
                    style = MaterialTheme.typography.subtitle1.copy(fontWeight = FontWeight.Bold)
                )
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Items are built by index from the sorted list, so the row order matches the
                    // newest-first order from the query.
                    items(files.size) { idx ->
                        val fileName = files[idx]
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(fileName, modifier = Modifier.weight(1f), fontSize = 12.sp)
                            // Marca los ficheros ya subidos
                            if (fileName in uploadedFiles) {
                                Icon(Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(18.dp))
                            }
                        }
                    }
                }
            } else {
                Text(
                    text = stringResource(R.string.no_files_found),
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    style = MaterialTheme.typography.body2
                )
            }
        }
    }
}


/**
 * For a tree URI whose last segment is "primary:DJI/FlightRecord", the text after the last colon
 * gives "DJI/FlightRecord". With no colon the whole segment is kept, and with no path segments the
 * full URI string is used.
 */
private fun extractFolderName(uri: Uri): String = uri.lastPathSegment?.substringAfterLast(':') ?: uri.toString()

/**
 * Runs the children query on the IO dispatcher and returns matching display names sorted by
 * last-modified time, newest first.
 */
private suspend fun listFilesInFolderIO(context: Context, folderUri: Uri): List<String> {
    return withContext(Dispatchers.IO) {
        val uriString = folderUri.toString()
        // Anything that is not a content URI yields an empty list without querying.
        if (!uriString.startsWith("content://")) {
            Log.e("FolderSelection", "Invalid URI passed: $folderUri")
            return@withContext emptyList()
        }

        val fileList = mutableListOf<Pair<String, Long>>()
        // Children are listed for the tree's root document only, so files in subfolders are not
        // included.
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
            folderUri,
            DocumentsContract.getTreeDocumentId(folderUri)
        )

        // Only name and modification time are requested; a null cursor leaves the list empty.
        context.contentResolver.query(
            childrenUri,
            arrayOf(
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_LAST_MODIFIED
            ),
            null, null, null
        )?.use { cursor ->
            val nameIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
            // getColumnIndex returns -1 for a column the provider does not supply.
            val lastModifiedIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED)
            while (cursor.moveToNext()) {
                val fileName = cursor.getString(nameIndex)
                val lastModified = cursor.getLong(lastModifiedIndex)
                // The suffix check ignores case, so "FLY001.TXT" is kept while "flight.log.gz" is
                // dropped.
                if (fileName.endsWith(".log", true) || fileName.endsWith(".txt", true)) {
                    fileList.add(fileName to lastModified)
                }
            }
        }

        // sortedByDescending is stable, so files with equal timestamps keep the provider's order;
        // for example, times 300, 100 and 300 give the two 300 entries first in their original
        // order.
        fileList.sortedByDescending { it.second }
            .map { it.first }
    }
}

/**
 * Checks fixed paths under the external storage root in list order and returns the first one that
 * exists and is a directory, or null when none does.
 */
fun findExistingDefaultFolder(): File? {
    val baseStorage = Environment.getExternalStorageDirectory()
    val knownPaths = listOf(
        "DJI/com.dji.industry.pilot/FlightRecord",
        "DJI/dji.go.v4/FlightRecord",
        "DJI/dji.go.v5/FlightRecord",
        "DJI/dji.go/FlightRecord",
        "DJI/dji.terra/FlightRecord",
        "DJI/dji.gs.pro/FlightRecord"
    )
    // Every candidate File is built first, then the search stops at the first directory that
    // exists.
    return knownPaths.map { File(baseStorage, it) }
        .firstOrNull { it.exists() && it.isDirectory }
}
