/*
 * Immutable value holding five strings, each defaulting to empty.
 */
package eu.elnotia.loguploader.utils

data class Credentials(
    val username: String = "",
    val password: String = "",
    val tenant: String = "",
    val alias: String = "",
    val rtmpPort: String = ""
)
