/*
 * Orders DocumentFile entries by last-modified time, ascending, so sorting puts the oldest first.
 */
package eu.elnotia.loguploader.service

import androidx.documentfile.provider.DocumentFile

private class LastModifiedComparator : Comparator<DocumentFile> {
    override fun compare(a: DocumentFile, b: DocumentFile): Int =
        compareValues(a.lastModified(), b.lastModified())
}
