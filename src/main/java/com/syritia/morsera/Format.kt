package com.syritia.morsera

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Размер в B, KB, MB или GB (основа 1024) с един знак след десетичната точка. */
fun formatBytes(bytes: Long): String = when {
    bytes < 1024L -> "$bytes B"
    // For example, 1536 bytes gives "1.5 KB". Locale.US keeps a decimal point whatever the device
    // locale.
    bytes < 1024L * 1024L -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
    bytes < 1024L * 1024L * 1024L -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
    else -> String.format(Locale.US, "%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0))
}

/** Продължителност като m:ss или h:mm:ss; отрицателните стойности дават 0:00. */
fun formatDuration(ms: Long): String {
    // Integer division drops the milliseconds. For example, 3725999 ms gives 3725 s, shown as
    // "1:02:05".
    val total = (ms / 1000L).coerceAtLeast(0L)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
    else String.format(Locale.US, "%d:%02d", m, s)
}

/** Местно време като HH:mm. */
fun formatClockTime(epochMillis: Long): String =
    SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(epochMillis))

/** Местна дата и час като dd.MM HH:mm. */
fun formatDateTime(epochMillis: Long): String =
    SimpleDateFormat("dd.MM HH:mm", Locale.getDefault()).format(Date(epochMillis))
