/*
 * Keeps all app settings in one preferences DataStore file. Each read side is a cold Flow over the
 * store's Preferences snapshots. It maps one key to a typed value, with a fallback when the key is
 * unset. Each setter runs one DataStore edit transaction, and the next snapshot then reaches every
 * flow reading that key. Enum settings are kept as their constant names and parsed back when read.
 * resolveCatchupTimeZone takes the current value once rather than observing it.
 */
package tv.own.owntv.features.settings.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import tv.own.owntv.ui.theme.AccentColor
import tv.own.owntv.ui.theme.ThemeMode
import java.util.TimeZone

/**
 * The preferencesDataStore delegate keeps one DataStore per process for this file name; DataStore
 * does not allow two active instances on the same file.
 */
private val Context.settingsStore: DataStore<Preferences> by preferencesDataStore(name = "owntv_settings")

/** App settings in one preferences DataStore: a flow per setting and a suspend setter per writable one. */
class SettingsRepository(context: Context) {

    // Values of these enums are stored by constant name, so renaming a constant makes saved values
    // unparseable and the reader falls back to its default.
    enum class SortMode { PLAYLIST, ALPHA }
    enum class GuideSort { LIVE_TV, NAME, CATCHUP }
    enum class ResumeMode { ASK, AUTO, NEVER }

    /** MANUAL: the device's own zone, as set on the device; UTC: the provider's clock runs in UTC. */
    enum class CatchupTimezone { MANUAL, UTC }

    // Each string is the on-disk key name. Renaming one orphans values already saved, and the
    // key's type must match what is stored under that name.
    object Keys {
        val ACCENT = stringPreferencesKey("accent")
        val ACCENT_CUSTOM = stringPreferencesKey("accent_custom")
        val ACTIVE_PROFILE = longPreferencesKey("active_profile")
        val AUDIO_DELAY_MS = intPreferencesKey("audio_delay_ms")
        val AUTO_PLAY_NEXT = booleanPreferencesKey("auto_play_next")
        val AVATAR_ID = intPreferencesKey("avatar_id")
        val CATCHUP_TZ = stringPreferencesKey("catchup_tz")
        val DEFAULT_SOURCE = longPreferencesKey("default_source")
        val DEFAULT_ZOOM = stringPreferencesKey("default_zoom")
        val DOWNLOAD_ROOT = stringPreferencesKey("download_root")
        val HDR_ENABLED = booleanPreferencesKey("hdr_enabled")
        val HW_DECODING = booleanPreferencesKey("hw_decoding")
        val LIVE_PREVIEW = booleanPreferencesKey("live_preview")
        val LIVE_PREVIEW_AUDIO = booleanPreferencesKey("live_preview_audio")
        val PLAYER_MUTED = booleanPreferencesKey("player_muted")
        val PLAYER_VOLUME = intPreferencesKey("player_volume")
        val PREF_AUDIO_LANG = stringPreferencesKey("pref_audio_lang")
        val PREF_SUB_LANG = stringPreferencesKey("pref_sub_lang")
        val REFRESH_SOURCE_IDS = stringSetPreferencesKey("refresh_source_ids")
        val RESUME_MODE = stringPreferencesKey("resume_mode")
        val SORT_GUIDE = stringPreferencesKey("sort_guide")
        val SORT_LIVE = stringPreferencesKey("sort_live")
        val SORT_MOVIES = stringPreferencesKey("sort_movies")
        val SORT_SERIES = stringPreferencesKey("sort_series")
        val SUB_SCALE = floatPreferencesKey("sub_scale")
        val SURROUND_SOUND = booleanPreferencesKey("surround_sound")
        val THEME_MODE = stringPreferencesKey("theme_mode")
        val UI_ZOOM_PCT = intPreferencesKey("ui_zoom_pct")
        val UPDATE_CHECK_ON_START = booleanPreferencesKey("update_check_on_start")
    }

    // Public so other code can edit keys directly; any such edit goes through the same file as the
    // setters below.
    val dataStore: DataStore<Preferences> = context.settingsStore
    // Emits the current Preferences snapshot, then a new one after each committed edit, including
    // edits to unrelated keys.
    private val data = dataStore.data

    /** An unknown or missing name gives [default]. */
    fun parseSort(raw: String?, default: SortMode): SortMode =
        raw?.let { runCatching { SortMode.valueOf(it) }.getOrNull() } ?: default

    val themeMode: Flow<ThemeMode> = themeModeFlow
    val accent: Flow<AccentColor> = AccentColorFlow(data, this)
    val customAccent: Flow<String> = CustomAccentFlow(data)
    val uiZoomPercent: Flow<Int> = UiZoomPctFlow(data)
    val avatarId: Flow<Int> = AvatarIdFlow(data)
    val activeProfileId: Flow<Long> = ActiveProfileFlow(data)
    val sortLive: Flow<SortMode> = SortModeFlow(data, this)
    val sortMovies: Flow<SortMode> = SortMoviesFlow(data, this)
    val sortSeries: Flow<SortMode> = SortSeriesFlow(data, this)
    val guideSort: Flow<GuideSort> = GuideSortFlow(data, this)
    val resumeMode: Flow<ResumeMode> = ResumeModeFlow(data, this)
    val hwDecoding: Flow<Boolean> = HwDecodingFlow(data)
    val hdrEnabled: Flow<Boolean> = hdrEnabledFlow
    val surroundSound: Flow<Boolean> = SurroundSoundFlow(data)
    val autoPlayNext: Flow<Boolean> = AutoPlayNextFlow(data)
    val defaultZoom: Flow<String> = DefaultZoomFlow(data)
    val subtitleScale: Flow<Float> = SubtitleScaleFlow(data)
    // Emits AUDIO_DELAY_MS per snapshot through AudioDelayCollector, so a missing key reads as 0
    // and negatives pass through.
    val audioDelayMs: Flow<Int> = flow { data.collect(AudioDelayCollector(this)) }
    // Unset live-preview reads as on; preview audio, mute, volume (100) and the language codes (""
    // for none) use the fallbacks written in each map.
    val livePreviewEnabled: Flow<Boolean> = data.map { it[Keys.LIVE_PREVIEW] ?: true }
    val livePreviewAudio: Flow<Boolean> = data.map { it[Keys.LIVE_PREVIEW_AUDIO] ?: false }
    val playerMuted: Flow<Boolean> = data.map { it[Keys.PLAYER_MUTED] ?: false }
    val playerVolume: Flow<Int> = data.map { it[Keys.PLAYER_VOLUME] ?: 100 }
    val preferredAudioLang: Flow<String> = data.map { it[Keys.PREF_AUDIO_LANG] ?: "" }
    val preferredSubLang: Flow<String> = data.map { it[Keys.PREF_SUB_LANG] ?: "" }
    val downloadRoot: Flow<String> = downloadRootFlow
    val defaultSource: Flow<Long> = defaultSourceFlow
    val catchupTimezone: Flow<CatchupTimezone> = data.toCatchupTimezone()
    // Stored as a string set; entries that don't parse as Long are dropped, so {"3","x","7"} reads
    // as {3, 7} and an unset key as an empty set.
    val refreshSourceIds: Flow<Set<Long>> = data.map { p -> p[Keys.REFRESH_SOURCE_IDS].orEmpty().mapNotNull { it.toLongOrNull() }.toSet() }
    val updateCheckOnStart: Flow<Boolean> = UpdateCheckOnStartFlow(data)

    // first() suspends until the store delivers a snapshot; MANUAL resolves to whatever zone the
    // device has at call time, UTC to the fixed UTC zone.
    suspend fun resolveCatchupTimeZone(): TimeZone = when (catchupTimezone.first()) {
        CatchupTimezone.MANUAL -> TimeZone.getDefault()
        CatchupTimezone.UTC -> TimeZone.getTimeZone("UTC")
    }

    // Each setter suspends until its edit transaction is committed; a failed write makes edit
    // throw, and the exception reaches the caller.
    suspend fun setThemeMode(mode: ThemeMode) { dataStore.edit { it.setThemeMode(mode) } }
    suspend fun setAccent(accent: AccentColor) { dataStore.edit { it[Keys.ACCENT] = accent.name } }
    suspend fun setCustomAccent(hex: String) { dataStore.edit { it[Keys.ACCENT_CUSTOM] = hex } }
    suspend fun setUiZoomPercent(percent: Int) { dataStore.edit { it.setUiZoomPercent(percent) } }
    suspend fun setAvatarId(id: Int) { dataStore.edit { it[Keys.AVATAR_ID] = id } }
    suspend fun setActiveProfile(id: Long) { dataStore.edit { it[Keys.ACTIVE_PROFILE] = id } }
    suspend fun setSortLive(mode: SortMode) { dataStore.edit { applySortLive(it, mode) } }
    suspend fun setSortMovies(mode: SortMode) { dataStore.edit { it.setSortMovies(mode) } }
    suspend fun setSortSeries(mode: SortMode) { dataStore.edit { it.setSortSeries(mode) } }
    suspend fun setGuideSort(sort: GuideSort) { dataStore.edit { applySortGuide(it, sort) } }
    suspend fun setResumeMode(mode: ResumeMode) { dataStore.edit { applyResumeMode(it, mode) } }
    suspend fun setHwDecoding(enabled: Boolean) { dataStore.edit { applyHwDecoding(it, enabled) } }
    suspend fun setHdrEnabled(enabled: Boolean) { dataStore.edit { applyHdrEnabled(it, enabled) } }
    suspend fun setSurroundSound(enabled: Boolean) { dataStore.edit { it.setSurroundSound(enabled) } }
    suspend fun setAutoPlayNext(enabled: Boolean) { dataStore.edit { it[Keys.AUTO_PLAY_NEXT] = enabled } }
    // Any string is stored unchecked; DefaultZoomFlow emits it back unchanged.
    suspend fun setDefaultZoom(zoom: String) { dataStore.edit { it[Keys.DEFAULT_ZOOM] = zoom } }
    suspend fun setSubtitleScale(scale: Float) { dataStore.edit { it.setSubtitleScale(scale) } }
    // Stored as given, without clamping, so negative delays persist.
    suspend fun setAudioDelayMs(ms: Int) { dataStore.edit { it[Keys.AUDIO_DELAY_MS] = ms } }
    suspend fun setLivePreviewEnabled(enabled: Boolean) { dataStore.edit { applyLivePreviewEnabled(it, enabled) } }
    suspend fun setLivePreviewAudio(enabled: Boolean) { dataStore.edit { applyLivePreviewAudio(it, enabled) } }
    suspend fun setPlayerMuted(muted: Boolean) { dataStore.edit { applyPlayerMuted(it, muted) } }
    suspend fun setPlayerVolume(percent: Int) { dataStore.edit { applyPlayerVolume(it, percent) } }
    suspend fun setPreferredAudioLang(lang: String) { dataStore.edit { applyPreferredAudioLang(it, lang) } }
    suspend fun setPreferredSubLang(lang: String) { dataStore.edit { applyPreferredSubLang(it, lang) } }
    suspend fun setDownloadRoot(path: String) { dataStore.edit { it[Keys.DOWNLOAD_ROOT] = path } }
    // Stored by name; resolveCatchupTimeZone reads it back through catchupTimezone.
    suspend fun setCatchupTimezone(tz: CatchupTimezone) { dataStore.edit { it[Keys.CATCHUP_TZ] = tz.name } }
    suspend fun setSourceRefresh(enabled: Boolean, sourceId: Long) { dataStore.edit { it.setSourceRefresh(enabled, sourceId) } }
    suspend fun setUpdateCheckOnStart(enabled: Boolean) { dataStore.edit { it.setUpdateCheckOnStart(enabled) } }
}
