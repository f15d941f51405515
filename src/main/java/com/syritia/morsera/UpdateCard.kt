/*
 * Shows the app's update state from MainViewModel as a card, and also as a dialog wrapped around
 * that same card while the view model holds a pending prompt. Each value is read from the view
 * model during composition, and the card calls back only into install or checkForUpdate. The
 * dialog adds only dismissal, so the card's own button is what starts the install.
 */
package com.syritia.morsera

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun UpdateCard(vm: MainViewModel, modifier: Modifier = Modifier) {
    val available = vm.availableUpdate
    // An update counts as actionable only when one is known and nothing is busy. While busy, the
    // card shows the current version and a disabled check button, even if an update exists.
    val hasUpdate = available != null && !vm.updateBusy
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = if (hasUpdate) {
            CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
        } else {
            CardDefaults.cardColors()
        },
    ) {
        Column(
            Modifier
                .padding(start = 16.dp, end = 8.dp, top = 8.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        if (hasUpdate) "Нова версия ${available?.versionName}"
                        else "Версия ${BuildConfig.VERSION_NAME}",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // Non-blank release notes take precedence over updateStatus. Blank notes, or
                    // no update at all, fall through to updateStatus, and if that is null no
                    // status line is drawn.
                    val statusMessage = available?.notes?.takeIf { it.isNotBlank() } ?: vm.updateStatus
                    statusMessage?.let {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                if (hasUpdate) {
                    Button(onClick = vm::install) { Text("Завантажити") }
                } else {
                    TextButton(onClick = { vm.checkForUpdate() }, enabled = !vm.updateBusy) {
                        Text("Перевірити")
                    }
                }
            }
            // Progress appears only while busy and after the first byte has been counted. The
            // fraction is clamped to 0..1, so an out-of-range value still draws a valid bar.
            if (vm.updateBusy && vm.updateDownloaded > 0L) {
                LinearProgressIndicator(
                    progress = { vm.updateProgress.coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().padding(end = 8.dp)
                )
                // The total and the speed are appended only when positive, so an unknown total
                // shows just the downloaded amount. The speed is truncated to whole bytes before
                // formatting.
                val sizeInfo = buildString {
                    append(formatBytes(vm.updateDownloaded))
                    if (vm.updateTotal > 0L) append(" от ${formatBytes(vm.updateTotal)}")
                    if (vm.updateBytesPerSecond > 0.0) {
                        append(" (${formatBytes(vm.updateBytesPerSecond.toLong())}/s)")
                    }
                }
                Text(
                    sizeInfo,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

@Composable
fun UpdateDownloadDialog(vm: MainViewModel) {
    // Without a prompt the function returns before composing anything, so no dialog appears.
    val info = vm.updatePrompt ?: return
    AlertDialog(
        onDismissRequest = vm::dismissUpdatePrompt,
        title = { Text("Нова версия ${info.versionName}") },
        text = { UpdateCard(vm) },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = vm::dismissUpdatePrompt) { Text("Пізніше") }
        }
    )
}
