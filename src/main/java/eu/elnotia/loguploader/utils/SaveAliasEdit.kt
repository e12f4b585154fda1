package eu.elnotia.loguploader.utils

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Update the alias to the supplied value.
 */
internal class SaveAliasEdit(
  private val value: String
) : suspend (MutablePreferences) -> Unit {
  override suspend operator fun invoke(
    prefs: MutablePreferences
  ) {
    // Replaces any previous alias outright, without keeping or merging the old one.
    prefs[PreferencesManager.ALIAS] = value
  }
}
