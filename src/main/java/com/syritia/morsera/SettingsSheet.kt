/*
 * Shows a modal bottom sheet of app settings. Its controls read their values from the view model
 * and report every change back through its callbacks, so the sheet holds no settings state of its
 * own. It stacks a tone frequency slider, an automatic update switch, an update URL field and the
 * update card in one column.
 */
package com.syritia.morsera

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsSheet(vm: MainViewModel, onDismiss: () -> Unit) {
    val sheetState = rememberModalBottomSheetState()
    // The sheet stays on screen while this composable is composed, so the caller's onDismiss must
    // remove it from composition.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        // The two paddings add up, giving 16dp on three sides and 40dp at the bottom.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text("Настройки", style = MaterialTheme.typography.titleMedium)
            Column {
                Text("Честота на тона: ${vm.toneHz} Hz")
                // The slider value is truncated to an integer before it reaches the view model, so
                // a drag to 812.7 reports 812 Hz.
                Slider(
                    value = vm.toneHz.toFloat(),
                    onValueChange = { vm.onToneHzChange(it.toInt()) },
                    valueRange = 400f..1200f
                )
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text("Проверявай сам за нова версия")
                Switch(checked = vm.autoUpdate, onCheckedChange = vm::onAutoUpdateChange)
            }
            // The field shows only vm.updateUrl, so typed text appears only once the view model
            // stores it.
            OutlinedTextField(
                value = vm.updateUrl,
                onValueChange = vm::onUpdateUrlChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Update JSON URL") },
                placeholder = { Text("https://.../update.json") }
            )
            UpdateCard(vm)
        }
    }
}
