/*
 * Turns settings flows into StateFlows for the shell, each holding a fixed initial value until the
 * first real emission. It also owns the selected section. It derives the active profile's name and
 * a summary of its sources, and both re-derive whenever activeProfileId changes. Writes are
 * fire-and-forget coroutines in viewModelScope.
 */
package tv.own.owntv.features.shell

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.network.ConnectivityObserver
import tv.own.owntv.features.settings.data.SettingsRepository
import tv.own.owntv.ui.theme.AccentColor
import tv.own.owntv.ui.theme.ThemeMode
import tv.own.owntv.ui.theme.UiZoom

/**
 * Declaration order is the section bar's tab order, and title is the text shown.
 */
enum class MainSection(val title: String) {
    HOME("Home"), LIVE_TV("Live TV"), GUIDE("Guide"), MOVIES("Movies"), SERIES("Series"), SETTINGS("Settings")
}

class ShellViewModel(
    private val settings: SettingsRepository,
    profileDao: ProfileDao,
    sourceDao: SourceDao,
    connectivity: ConnectivityObserver,
) : ViewModel() {
    /**
     * Eagerly starts collecting at construction and keeps going until viewModelScope is cancelled.
     */
    private fun <T> Flow<T>.state(initial: T) = stateIn(viewModelScope, SharingStarted.Eagerly, initial)

    val themeMode = settings.themeMode.state(ThemeMode.AMOLED_DARK)
    val accent = settings.accent.state(AccentColor.ZEE)
    val customAccent = settings.customAccent.state("")
    val uiZoomPercent = settings.uiZoomPercent.state(UiZoom.DEFAULT)
    val avatarId = settings.avatarId.state(0)
    val activeProfileId: StateFlow<Long?> = settings.activeProfileId.state(null)
    val isOnline: StateFlow<Boolean> = connectivity.isOnline

    private val _selectedSection = MutableStateFlow(MainSection.HOME)
    val selectedSection = _selectedSection.asStateFlow()

    /**
     * mapLatest cancels a lookup still running when the id changes; the name is null for a null id
     * or an id that matches no profile.
     */
    val profileName: StateFlow<String?> = activeProfileId
        .mapLatest { id -> id?.let { profileDao.getAllOnce().firstOrNull { p -> p.id == id }?.name } }
        .state(null)
    /** e.g. "Demo (XTREAM), Extra list (M3U)"; null while the profile has no source. */
    val sourceSummary: StateFlow<String?> = activeProfileId
        .flatMapLatest { id -> if (id == null || id < 0) flowOf(emptyList()) else sourceDao.observeForProfile(id) }
        .map { list -> list.takeIf { it.isNotEmpty() }?.joinToString { "${it.name} (${it.type})" } }
        .state(null)

    /** Another profile became active (sign-in, provisioning, sign-out): back at Home (its name and sources follow [activeProfileId]). */
    fun onActiveProfileChanged(id: Long?) {
        _selectedSection.value = MainSection.HOME
    }

    fun selectSection(s: MainSection) { _selectedSection.value = s }

    /**
     * Persists only; the shell's uiZoomPercent follows once the settings flow emits the new value.
     */
    fun setUiZoomPercent(p: Int) { viewModelScope.launch { settings.setUiZoomPercent(p) } }

    fun selectAvatar(id: Int) { viewModelScope.launch { settings.setAvatarId(id) } }
}
