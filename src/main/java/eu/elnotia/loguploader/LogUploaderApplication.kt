/*
 * Sets up process-wide services at startup. Notification channels are created before any component
 * can post. Timber trees are planted only in debug builds, so in release builds the config log
 * lines below reach no tree.
 */
package eu.elnotia.loguploader

import android.app.Application

import eu.elnotia.loguploader.utils.FileLoggingTree
import eu.elnotia.loguploader.utils.createNotifChannels

import timber.log.Timber

class LogUploaderApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        
        // Inicializar canales de notificación
        createNotifChannels()
        
        // Inicializar logging
        if (BuildConfig.DEBUG) {
            initializeLogging()
        }
        
        Timber.tag("Application").d("LogUploaderApplication iniciada")
        Timber.tag("Config").d("FLAVOR = ${BuildConfig.FLAVOR}, BASE_URL = ${BuildConfig.BASE_URL}")
        Timber.tag("Config").d("APP_ID = ${BuildConfig.APP_ID}")
        // getExternalFilesDir can return null when external storage is unavailable, and then this
        // line logs null.
        Timber.tag("Config").d("Logs dir = ${getExternalFilesDir("logs")?.absolutePath}")
    }

    private fun initializeLogging() {
        Timber.plant(Timber.DebugTree())
        Timber.plant(FileLoggingTree(applicationContext))
        Timber.d("Sistema de logging inicializado")
    }
}
