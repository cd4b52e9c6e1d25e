package tv.own.owntv.features.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import tv.own.owntv.core.auth.AuthStore
import tv.own.owntv.core.auth.HistorySync
import tv.own.owntv.core.auth.ProfileSync
import tv.own.owntv.core.auth.RemoteNotification
import tv.own.owntv.core.auth.RemotePlaylist
import tv.own.owntv.core.auth.SupabaseAuth
import tv.own.owntv.core.auth.ZeeSession
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.sync.ImportFinalizer
import tv.own.owntv.core.sync.ImportStage
import tv.own.owntv.core.sync.SyncResult
import tv.own.owntv.features.settings.data.SettingsRepository

/**
 * Drives the whole sign-in flow: sign in -> check subscription -> fetch the active playlist
 * metadata -> sync the channels.
 */
class AuthViewModel(
    private val auth: SupabaseAuth,
    private val store: AuthStore,
    private val profileDao: ProfileDao,
    private val sourceDao: SourceDao,
    private val sourceRepository: SourceRepository,
    private val settings: SettingsRepository,
    private val importFinalizer: ImportFinalizer,
    private val profileSync: ProfileSync,
    private val historySync: HistorySync,
) : ViewModel() {

    /**
     * Stays null until a stored session is restored or a sign-in succeeds. Server calls below skip
     * themselves while it is null.
     */
    private var session: ZeeSession? = null

    private val _state = MutableStateFlow<AuthState>(AuthState.Loading)
    val state: StateFlow<AuthState> = _state.asStateFlow()

    data class AccountInfo(val email: String, val planName: String?, val expiresAt: String?)

    private val _account = MutableStateFlow<AccountInfo?>(null)
    val account: StateFlow<AccountInfo?> = _account.asStateFlow()

    private val _announcements = MutableStateFlow<List<RemoteNotification>>(emptyList())
    val announcements: StateFlow<List<RemoteNotification>> = _announcements.asStateFlow()

    init { retry() }

    /** The stored-session path: verify a saved session, or show the login. */
    fun retry() {
        _state.value = AuthState.Loading
        viewModelScope.launch {
            val stored = store.load()
            if (stored == null) _state.value = AuthState.LoggedOut
            else { session = stored; verifyAndEnter(stored) }
        }
    }

    fun signIn(email: String, password: String) {
        if (email.isBlank() || password.isBlank()) {
            _state.value = AuthState.Error("Enter your email and password"); return
        }
        viewModelScope.launch {
            _state.value = AuthState.Authenticating
            val s = auth.signIn(email, password).getOrElse { _state.value = AuthState.Error(it.message ?: "Login failed"); return@launch }
            session = s
            // The session is stored before the subscription check, so a later launch re-verifies
            // from the store even after NoSubscription.
            store.save(s)
            verifyAndEnter(s)
        }
    }

    private suspend fun verifyAndEnter(s: ZeeSession) {
        // If the account check throws, an existing local library still lets the user in, but the
        // account info stays unset on this path.
        val sub = try { auth.fetchAccount(s) } catch (e: Exception) {
            // Offline but already provisioned -> let them in on the cached library.
            if (sourceDao.getAllOnce().isEmpty()) _state.value = AuthState.Error("Can't reach ZeeStreamTV. Check your connection.")
            else enterShell(s)
            return
        }
        if (!sub.hasAccess) { _state.value = AuthState.NoSubscription; return }
        _account.value = AccountInfo(s.email, sub.planName, sub.expiresAt)
        // Whether any source row exists decides between first-run provisioning and refresh.
        if (sourceDao.getAllOnce().isEmpty()) provision(s) else refreshAndEnter(s)
    }

    /** First-run provisioning: pull the playlist metadata and add + sync it locally. */
    private suspend fun provision(s: ZeeSession) {
        _state.value = AuthState.Provisioning("Loading your channels…")
        val playlist = try { auth.activePlaylist(s) } catch (e: Exception) { null }
        // A blank URL is treated the same as no playlist.
        if (playlist == null || playlist.url.isBlank()) {
            _state.value = AuthState.Error("No playlist is set on your account. Please contact support."); return
        }
        try {
            // The profile must exist before the source, because the source is created under its
            // id.
            val profileId = ensureProfile()
            val source = addSource(profileId, playlist)
            syncOrFail(source, "Loading your channels…") { ready() }
            // A failed first sync leaves no source behind, so Retry provisions and syncs again.
            if (_state.value is AuthState.Error) sourceDao.deleteAllSources()
        } catch (e: Exception) {
            _state.value = AuthState.Error(e.message ?: "Couldn't load your channels")
        }
    }

    /**
     * Returning user with an existing library: compare the server's active playlist to the
     * local source and re-sync if it differs. Offline, or if anything fails late, falls back
     * to just entering with the existing library.
     */
    private suspend fun refreshAndEnter(s: ZeeSession) {
        val remote = try { auth.activePlaylist(s) } catch (e: Exception) { null }
        // Only the first local source is compared with the server playlist.
        val local = sourceDao.getAllOnce().firstOrNull()
        if (remote == null || remote.url.isBlank() || local == null) { enterShell(s); return }

        // orEmpty makes null and blank credentials compare equal. The name is not compared, so a
        // rename alone never triggers a re-sync.
        val changed = local.url != remote.url
            || (local.username.orEmpty()) != (remote.username.orEmpty())
            || (local.password.orEmpty()) != (remote.password.orEmpty())
            || local.type != sourceType(remote)
        if (!changed) { enterShell(s); return }

        _state.value = AuthState.Provisioning("Updating your channels…")
        try {
            val updated = local.copy(
                name = remote.name,
                type = sourceType(remote),
                url = remote.url,
                username = remote.username,
                password = remote.password,
            )
            // The updated row is saved before syncing. A Failed or Cancelled sync result shows an
            // error state; only thrown exceptions reach the fallback below.
            sourceDao.update(updated)
            syncOrFail(updated, "Updating your channels…") { enterShell(s, synced = updated.id) }
        } catch (_: Exception) {
            // On failure, keep using the library already here.
            enterShell(s)
        }
    }

    /** Sync [source], or surface the failure as an error state. */
    private suspend fun syncOrFail(source: SourceEntity, message: String, onSuccess: suspend () -> Unit) {
        // Each progress stage republishes the same message with the new stage.
        when (val result = sourceRepository.sync(source, { stage ->
            _state.value = AuthState.Provisioning(message, stage)
        })) {
            // Finalizing runs only after a successful sync and before the success callback.
            SyncResult.Success -> { importFinalizer.finalize(source); onSuccess() }
            is SyncResult.Failed -> _state.value = AuthState.Error(result.message)
            SyncResult.Cancelled -> _state.value = AuthState.Error("Loading was cancelled")
        }
    }

    private suspend fun addSource(profileId: Long, playlist: RemotePlaylist): SourceEntity =
        if (sourceType(playlist) == SourceType.XTREAM)
            /**
             * Missing Xtream credentials are passed as empty strings.
             */
            sourceRepository.addXtreamSource(profileId, playlist.name, playlist.url, playlist.username ?: "", playlist.password ?: "")
        else sourceRepository.addM3uSource(profileId, playlist.name, playlist.url)

    /**
     * Any type other than XTREAM, in any letter case, is treated as M3U.
     */
    private fun sourceType(playlist: RemotePlaylist): SourceType =
        if (playlist.type.equals("XTREAM", ignoreCase = true)) SourceType.XTREAM else SourceType.M3U

    /** Reuse the existing profile or create a single default one. */
    private suspend fun ensureProfile(): Long =
        profileDao.getAllOnce().firstOrNull()?.id ?: profileDao.insert(ProfileEntity(0L, "ZeeStreamTV", 0, 0))

    /**
     * The session is not used; entering always goes through ready().
     */
    private suspend fun enterShell(s: ZeeSession, synced: Long? = null) { ready(); refreshAtStart(synced) }

    /** Sources with "refresh at start" on (but [synced], just synced) re-sync in the background once the library is entered. */
    private fun refreshAtStart(synced: Long?) {
        viewModelScope.launch {
            val ids = settings.refreshSourceIds.first()
            sourceDao.getAllOnce().filter { it.id in ids && it.id != synced }.forEach {
                if (sourceRepository.sync(it, {}) == SyncResult.Success) importFinalizer.finalize(it)
            }
        }
    }

    private fun ready() {
        // Launched separately, so callers return at once. The active profile is set before Ready
        // is published.
        viewModelScope.launch {
            val profile = profileDao.getAllOnce().firstOrNull()
            if (profile != null) settings.setActiveProfile(profile.id)
            _state.value = AuthState.Ready
            // Both calls return early without a session.
            loadAnnouncements()
            mirrorCustomizations()
        }
    }

    /** Pull this account's customizations and watch history onto this device. Best-effort: failures are ignored. */
    private fun mirrorCustomizations() {
        val s = session ?: return
        viewModelScope.launch {
            val profileId = profileDao.getAllOnce().firstOrNull()?.id ?: return@launch
            // Separate runCatching calls keep a failed profile sync from skipping the history
            // pull.
            runCatching { profileSync.apply(s, profileId) }
            runCatching { historySync.pull(profileId) }
        }
    }

    private fun loadAnnouncements() {
        val s = session ?: return
        // On failure the list is replaced with an empty one, not kept.
        viewModelScope.launch { _announcements.value = runCatching { auth.notifications(s) }.getOrElse { emptyList() } }
    }

    /** Optimistic: flip it read locally, then tell the server. */
    fun markAnnouncementRead(id: String) {
        // The local flip happens even without a session, and a failed server call is not rolled
        // back.
        _announcements.value = _announcements.value.map { if (it.id == id) it.copy(isRead = true) else it }
        val s = session ?: return
        viewModelScope.launch { runCatching { auth.markNotificationRead(s, id) } }
    }

    fun signOut() {
        viewModelScope.launch {
            // The stored session is cleared first, so a restart after this point comes up logged
            // out.
            store.clear()
            // Per-account: drop the synced source + profile so the next login provisions fresh.
            sourceDao.deleteAllSources()
            profileDao.deleteAll()
            // Resets the active profile setting, since the profile rows it pointed to are gone.
            settings.setActiveProfile(-1L)
            session = null
            _account.value = null
            _state.value = AuthState.LoggedOut
        }
    }

    /**
     * Only changes the screen state; the session and stored credentials are untouched.
     */
    fun backToLogin() { _state.value = AuthState.LoggedOut }

    sealed interface AuthState {
        data object Loading : AuthState
        data object LoggedOut : AuthState
        data object NoSubscription : AuthState
        /** [stage] carries live import progress while a sync runs. */
        data class Provisioning(val message: String, val stage: ImportStage? = null) : AuthState
        data object Ready : AuthState
        data object Authenticating : AuthState
        data class Error(val message: String) : AuthState
    }
}
