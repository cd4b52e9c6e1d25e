package tv.own.owntv.features.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import java.io.File
import org.koin.compose.viewmodel.koinViewModel
import tv.own.owntv.core.backup.BackupManager.Section
import tv.own.owntv.ui.components.LoadingState
import tv.own.owntv.ui.components.OwnTVButton
import tv.own.owntv.ui.components.OwnTVButtonStyle
import tv.own.owntv.ui.theme.OwnTVTheme

/** Export chosen sections into the app's backup folder; list the backups there, inspect one and restore chosen sections. */
@Composable
fun BackupScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val vm: BackupViewModel = koinViewModel()
    val state by vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val folder = remember { File(context.getExternalFilesDir(null) ?: context.filesDir, "backups") }
    var export by remember { mutableStateOf(Section.entries.toSet()) }
    // Re-listed on every state change, so a finished export shows up at once.
    val files = remember(state) { folder.listFiles { f -> f.extension == "json" }.orEmpty().sortedByDescending { it.lastModified() } }
    val colors = OwnTVTheme.colors

    BackHandler { if (state is BackupViewModel.State.ChooseRestore) vm.reset() else onBack() }
    SettingsSubPage("Backup & restore", onBack, modifier) {
        when (val s = state) {
            is BackupViewModel.State.ChooseRestore -> {
                var pick by remember(s) { mutableStateOf(s.available) }
                SectionTitle("Restore from ${s.file.name}")
                s.available.sortedBy { it.ordinal }.forEach { sec ->
                    SettingRow(sec.label, if (sec in pick) "Restore" else "Skip") { pick = if (sec in pick) pick - sec else pick + sec }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OwnTVButton(label = "Restore", onClick = { vm.import(s.file, pick) }, enabled = pick.isNotEmpty())
                    OwnTVButton(label = "Cancel", onClick = vm::reset, style = OwnTVButtonStyle.SECONDARY)
                }
            }
            else -> {
                when (s) {
                    BackupViewModel.State.Working -> LoadingState("Working…")
                    is BackupViewModel.State.Done -> Text(s.message, style = MaterialTheme.typography.bodyLarge, color = colors.primary)
                    is BackupViewModel.State.Error -> Text(s.message, style = MaterialTheme.typography.bodyLarge, color = colors.error)
                    else -> Unit
                }
                SectionTitle("Export")
                Section.entries.forEach { sec ->
                    SettingRow(sec.label, if (sec in export) "Include" else "Skip") { export = if (sec in export) export - sec else export + sec }
                }
                OwnTVButton(label = "Export", onClick = { vm.export(folder, export) }, enabled = export.isNotEmpty())
                SectionTitle("Backups in ${folder.path}")
                if (files.isEmpty()) Text("No backups yet.", style = MaterialTheme.typography.bodyLarge, color = colors.onSurfaceVariant)
                files.forEach { f -> SettingRow(f.name, "Inspect") { vm.inspect(f) } }
            }
        }
    }
}
