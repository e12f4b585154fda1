/*
 * Turns each Preferences snapshot into one Credentials value and passes it on, so each emission
 * from the source yields exactly one downstream emission.
 */
package eu.elnotia.loguploader.utils

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class CredentialsMapCollector(private val collector: FlowCollector<Credentials>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Each field falls back to an empty string when its key is absent, so a store with no
        // credentials yields five empty fields; the contains check keeps the !! from throwing.
        val user = if (value.contains(PreferencesManager.USERNAME)) {
            value[PreferencesManager.USERNAME]!!
        } else {
            ""
        }

        val pw = if (value.contains(PreferencesManager.PASSWORD)) {
            value[PreferencesManager.PASSWORD]!!
        } else {
            ""
        }

        val tenant = if (value.contains(PreferencesManager.TENANT)) {
            value[PreferencesManager.TENANT]!!
        } else {
            ""
        }

        val alias = if (value.contains(PreferencesManager.ALIAS)) {
            value[PreferencesManager.ALIAS]!!
        } else {
            ""
        }

        val rtmpPort = if (value.contains(PreferencesManager.RTMP_PORT)) {
            value[PreferencesManager.RTMP_PORT]!!
        } else {
            ""
        }

        // Arguments are positional, so their order here must match the Credentials constructor:
        // user, password, tenant, alias, port.
        collector.emit(
            Credentials(
                user,
                pw,
                tenant,
                alias,
                rtmpPort,
            )
        )
    }
}
