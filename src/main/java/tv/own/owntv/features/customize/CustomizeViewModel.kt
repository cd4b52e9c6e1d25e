/*
 * Builds the category list for the customize screen and writes hide and rename edits for the
 * active profile. The rows flow chains the active profile and chosen section to that profile's
 * sources. It then combines their categories of that type with the profile's customizations.
 * flatMapLatest drops the old chain whenever the profile, section or sources change, and the
 * opt-in covers flatMapLatest.
 */
@file:OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)

package tv.own.owntv.features.customize

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.features.settings.data.SettingsRepository

/** Customize categories: a [CustomizeCatRow] per category of the active profile's sources in the chosen section. */
class CustomizeViewModel(
    private val settings: SettingsRepository,
    sourceDao: SourceDao,
    categoryDao: CategoryDao,
    private val store: CustomizationStore,
) : ViewModel() {
    private val _section = MutableStateFlow(MediaType.LIVE)
    val section: StateFlow<MediaType> = _section

    /**
     * For each category, the shown name is the custom name when one is stored, and renamed is true
     * only then. hidden comes from the hidden key set. Eagerly starts collecting at construction,
     * with an empty list first.
     */
    val rows: StateFlow<List<CustomizeCatRow>> = combine(settings.activeProfileId, _section, ::Pair).flatMapLatest { (pid, type) ->
        sourceDao.observeForProfile(pid).flatMapLatest { sources ->
            combine(categoryDao.observe(sources.map { it.id }, type), store.observe(pid, type)) { cats, custom ->
                cats.map { c ->
                    val key = CustomizeKeys.category(c)
                    val name = custom.itemNames[key]
                    CustomizeCatRow(key, c.name, name ?: c.name, key in custom.hiddenCategories, name != null)
                }
            }
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    fun select(section: MediaType) { _section.value = section }

    fun setHidden(row: CustomizeCatRow, hidden: Boolean) = edit { pid, type -> store.setHidden(pid, type, row.key, hidden) }

    /** A blank [name] restores the original. */
    fun rename(row: CustomizeCatRow, name: String) = edit { pid, type -> store.rename(pid, type, row.key, name.trim()) }

    private fun edit(block: suspend (Long, MediaType) -> Unit) {
        // The section is read before launch, so a quick section switch cannot send the edit to the
        // other section. The profile id is read inside the coroutine.
        val type = _section.value
        viewModelScope.launch { block(settings.activeProfileId.first(), type) }
    }
}
