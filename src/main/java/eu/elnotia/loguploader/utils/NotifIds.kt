package eu.elnotia.loguploader.utils

/**
 * IDs must stay distinct, because reusing one replaces that notification instead of adding
 * another.
 */
object NotifIds {
    // Canales
    const val CHANNEL_SYNC = "sync_channel"
    const val CHANNEL_ALERTS = "alerts_channel"

    // Progreso / estado de sesión de subida actual
    const val ID_UPLOAD = 1001

    // Estado general de los logs
    const val ID_LOGS_STATE = 1002

    // Resumen de subida
    const val ID_UPLOAD_SUMMARY = 1003

    // Evento de logs
    const val ID_LOGS_EVENT = 1004

    // Agrupador
    const val GROUP_SYNC = "sync_group"
}
