package eu.elnotia.loguploader.service

import okhttp3.Request
import okhttp3.Response

/**
 * Executes a PUT request using okHttpClient and returns response.
 */
private fun LogUploadService.executePutRequest(request: Request): Response =
    okHttpClient.newCall(request).execute()
