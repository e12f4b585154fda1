/*
 * Lets the user pick a media folder through the system document-tree picker, then lists that
 * folder's pictures and videos with thumbnails. The screen collects a flow of the stored folder
 * URI. Each non-null URI is resolved on the IO dispatcher into the folder's display name and its
 * filtered child files. These are written to Compose state and drawn as rows. The picker button
 * only starts the picker activity, and the list changes only when that flow emits. Coil loads
 * images asynchronously, while video rows extract a frame with MediaMetadataRetriever.
 */
package eu.elnotia.loguploader.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.documentfile.provider.DocumentFile
import androidx.navigation.NavController
import coil.compose.AsyncImage
import eu.elnotia.loguploader.utils.MediaFolderUriFlow
import eu.elnotia.loguploader.utils.PreferencesManager
import eu.elnotia.loguploader.utils.dataStore
import eu.elnotia.loguploader.viewmodel.AppViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val PREF_MEDIA_FOLDER = stringPreferencesKey("media_folder_uri")

data class MediaFile(val uri: Uri, val name: String, val isImage: Boolean)

@Composable
fun MediaFolderSelectionScreen(
    viewModel: AppViewModel,
    navController: NavController
) {
    val context = LocalContext.current
    val prefsManager = remember { PreferencesManager(context) }

    val extensions = listOf("jpg", "jpeg", "png", "mp4", "mov", "avi", "3gp", "mkv")
    val djiCachePaths = listOf(
        "DJI/dji.go.v4/Cache/Image/",
        "DJI/dji.go.v4/Cache/Video/",
        "DJI/dji.pilot/Cache/Video/",
        "DJI/dji.pilot/Cache/Image/",
        "DJI/dji.go.v5/Cache/Image/",
        "DJI/dji.go.v5/Cache/Video/",
        "DJI/dji.go/Cache/Image/",
        "DJI/dji.go/Cache/Video/",
        "DJI/dji.terra/Cache/Image/",
        "DJI/dji.terra/Cache/Video/",
        "DJI/dji.gs.pro/Cache/Image/",
        "DJI/dji.gs.pro/Cache/Video/",
        "DJI/.cache/Image/",
        "DJI/.cache/Video/"
    )

    val scope = rememberCoroutineScope()

    var mediaFiles by remember { mutableStateOf<List<MediaFile>>(emptyList()) }
    var selectedFolderName by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        // Follows the stored media folder, so a folder picked through request 2001 is listed.
        MediaFolderUriFlow(context.dataStore.data).collect { uri ->
            if (uri != null) {
                // The document-provider queries run on the IO dispatcher, and both results return
                // together as a Pair. A null display name makes the header fall back to "Ninguna".
                val (name, files) = withContext(Dispatchers.IO) {
                    DocumentFile.fromTreeUri(context, uri)?.name to listMediaFiles(context, uri)
                }
                // These assignments trigger recomposition. A null URI skips them, so the previous
                // folder and list stay on screen.
                selectedFolderName = name
                mediaFiles = files
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp)
    ) {
        Text("Carpeta seleccionada: ${selectedFolderName ?: "Ninguna"}")
        Spacer(Modifier.height(8.dp))

        // The picker result goes to the hosting Activity's onActivityResult under request code
        // 2001, not to this lambda. If the context is not an Activity, the cast yields null and
        // nothing is launched.
        Button(onClick = {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
                // Asks for read, write and persistable grants on the chosen tree.
                addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                )
            }
            (context as? Activity)?.startActivityForResult(intent, 2001)
        }) {
            Text("Seleccionar carpeta de medios")
        }

        Spacer(Modifier.height(16.dp))

        LazyColumn {
            // Rows are keyed by position, since no key lambda is given.
            items(mediaFiles) { media ->
                MediaFileItem(context, media)
            }
        }
    }
}

/**
 * Listar archivos multimedia de la carpeta seleccionada
 */
private fun listMediaFiles(context: Context, folderUri: Uri): List<MediaFile> {
    // Only direct children are scanned, with no recursion into subfolders. Suffixes are matched
    // after lowercasing, so "IMG.JPG" becomes an image and "clip.MOV" a video. A null folder or a
    // failed listing gives an empty list.
    val list = mutableListOf<MediaFile>()
    val folder = DocumentFile.fromTreeUri(context, folderUri)
    folder?.listFiles()?.forEach { file ->
        if (file.isFile) {
            // A nameless document skips only this entry, not the rest of the loop.
            val fileName = file.name ?: return@forEach
            val ext = fileName.lowercase()
            if (ext.endsWith(".jpg") || ext.endsWith(".jpeg") || ext.endsWith(".png")) {
                list.add(MediaFile(file.uri, fileName, isImage = true))
            } else if (ext.endsWith(".mp4") || ext.endsWith(".mov") || ext.endsWith(".avi")) {
                list.add(MediaFile(file.uri, fileName, isImage = false))
            }
        }
    }
    return list
}

/**
 * Composable para mostrar imagen o miniatura de video
 */
@Composable
fun MediaFileItem(context: Context, media: MediaFile) {
    // Each row shows a 64 dp cropped preview with rounded corners, followed by the file name cut
    // to one line.
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(8.dp)) {
        if (media.isImage) {
            AsyncImage(
                model = media.uri,
                contentDescription = media.name,
                modifier = Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop
            )
        } else {
            // The frame is decoded synchronously during this item's first composition. It is
            // cached by remember with no key, so it is not recomputed when the same slot shows
            // another uri. A null result draws no preview, only the name.
            val thumb = remember { mutableStateOf<Bitmap?>(getVideoThumbnail(context, media.uri)) }
            thumb.value?.let {
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = media.name,
                    modifier = Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        Text(media.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Obtiene un frame del video para mostrar miniatura
 */
private fun getVideoThumbnail(context: Context, uri: Uri): Bitmap? {
    return try {
        // release runs in finally, even when setDataSource throws. Any exception, from decoding or
        // from release, yields null instead of crashing the row.
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(context, uri)
            // With no time argument, the retriever returns a frame of its own choosing, or null if
            // none can be decoded.
            mmr.getFrameAtTime()
        } finally {
            mmr.release()
        }
    } catch (_: Exception) {
        null
    }
}
