/*
 * Runs backup export, backup inspection and restore through BackupManager in viewModelScope and
 * reports progress through one State flow. Each action first sets Working, then replaces it with
 * Done, Error or ChooseRestore depending on the returned Result. A restore goes through inspect,
 * which yields the sections found in the file, and then import with the sections chosen from them;
 * reset returns to Idle.
 */
package tv.own.owntv.features.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import tv.own.owntv.core.backup.BackupManager

class BackupViewModel(private val backup: BackupManager) : ViewModel() {

    /**
     * Done and Error carry the text to display.
     */
    sealed interface State {
        data object Idle : State
        data object Working : State
        data class Done(val message: String) : State
        data class Error(val message: String) : State
        /** User picks what to restore from this backup file. */
        data class ChooseRestore(val file: File, val available: Set<BackupManager.Section>) : State
    }

    /**
     * Only this class writes the state; observers get the read-only view below.
     */
    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    fun export(folder: File, sections: Set<BackupManager.Section>) {
        viewModelScope.launch {
            // Working is set before the suspending call so observers see progress while it runs.
            _state.value = State.Working
            backup.export(folder, sections)
                .onSuccess { _state.value = State.Done("Saved to $it") }
                .onFailure { _state.value = State.Error(it.message ?: "Export failed") }
        }
    }

    fun inspect(file: File) {
        viewModelScope.launch {
            _state.value = State.Working
            // On success, the file and its sections are kept together so import can later be
            // called with a subset of them.
            backup.sectionsIn(file)
                .onSuccess { _state.value = State.ChooseRestore(file, it) }
                .onFailure { _state.value = State.Error(it.message ?: "Couldn't read the backup file") }
        }
    }

    fun import(file: File, sections: Set<BackupManager.Section>) {
        viewModelScope.launch {
            _state.value = State.Working
            backup.import(file, sections)
                .onSuccess { _state.value = State.Done("Restored $it items. Re-sync your sources to load content.") }
                .onFailure { _state.value = State.Error(it.message ?: "Import failed") }
        }
    }

    /**
     * Drops any result, error or pending choice.
     */
    fun reset() { _state.value = State.Idle }
}
