package eu.elnotia.loguploader.utils

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The app's one preferences store; every setting lives here.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
