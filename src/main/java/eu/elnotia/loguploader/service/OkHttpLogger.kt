/*
 * Routes OkHttp logging interceptor output to Timber at debug level under the OkHttp tag.
 */
package eu.elnotia.loguploader.service

import okhttp3.logging.HttpLoggingInterceptor

import timber.log.Timber

private object OkHttpLogger : HttpLoggingInterceptor.Logger {
    override fun log(message: String) {
        Timber.tag("OkHttp").d(message)
    }
}
