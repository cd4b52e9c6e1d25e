/*
 * Hosts the app's only Compose screen and ties playback, settings and sign-in together. The
 * injected player's playing state keeps the screen awake, and onStop tells the player when the app
 * really goes to the background. Shell view model settings drive the theme and a UI zoom that
 * rescales density for everything drawn inside it. The auth view model's state chooses between the
 * sign-in gate and the shell. The shell is drawn only once auth is Ready and a non-negative
 * profile id is active.
 */
package tv.own.owntv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.android.ext.android.inject
import org.koin.compose.viewmodel.koinViewModel
import tv.own.owntv.features.auth.AuthViewModel
import tv.own.owntv.features.auth.ZeeAuthGate
import tv.own.owntv.features.shell.OwnTVShell
import tv.own.owntv.features.shell.ShellViewModel
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.ui.theme.OwnTVTheme
import tv.own.owntv.ui.theme.UiZoom

class MainActivity : ComponentActivity() {

    /**
     * Injected lazily by Koin, so onStop and the composition both use this one player instance.
     */
    private val player: OwnTVPlayer by inject()

    override fun onStop() {
        super.onStop()
        // isChangingConfigurations is true while the activity is being recreated, for example on
        // rotation, so the player is only told about backgrounding on a real stop.
        if (!isChangingConfigurations) player.onAppBackgrounded()
        // Release any leftover keep-screen-on hold.
        @Suppress("DEPRECATION")
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Disable autofill for the whole app — we never want Android to
        // inject autofill suggestions into our text fields.
        window.decorView.importantForAutofill =
            android.view.View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        setContent {
            // Keep the screen on while playback is running.
            val isPlaying by player.isPlaying.collectAsStateWithLifecycle()
            // Keyed on isPlaying, so the effect runs again on each change and sets or clears the
            // keep-screen-on flag to match the latest value.
            LaunchedEffect(isPlaying) {
                if (isPlaying) {
                    window.addFlags(
                        android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    )
                } else {
                    window.clearFlags(
                        android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    )
                }
            }
            // Both view models come from the activity's view model store, so their state outlives
            // recreation of the composition on configuration changes.
            val shellVm = koinViewModel<ShellViewModel>()
            val themeMode by shellVm.themeMode.collectAsStateWithLifecycle()
            val accent by shellVm.accent.collectAsStateWithLifecycle()
            val customAccent by shellVm.customAccent.collectAsStateWithLifecycle()
            val uiZoomPercent by shellVm.uiZoomPercent.collectAsStateWithLifecycle()
            val selectedAvatarId by shellVm.avatarId.collectAsStateWithLifecycle()
            val selectedProfileName by shellVm.profileName.collectAsStateWithLifecycle()
            val sourceSummary by shellVm.sourceSummary.collectAsStateWithLifecycle()
            val selectedSection by shellVm.selectedSection.collectAsStateWithLifecycle()
            val activeProfileId by shellVm.activeProfileId.collectAsStateWithLifecycle()
            val isOnline by shellVm.isOnline.collectAsStateWithLifecycle()

            val authVm = koinViewModel<AuthViewModel>()
            val authState by authVm.state.collectAsStateWithLifecycle()

            // Notify the shell whenever the active profile id changes.
            LaunchedEffect(activeProfileId) {
                // This also runs on the first composition, including when the id is null, so the
                // shell view model sees the initial value as well as later changes.
                shellVm.onActiveProfileChanged(activeProfileId)
            }

            OwnTVTheme(
                themeMode = themeMode,
                accent = accent,
                isSystemInDarkTheme(),
                customAccent = customAccent,
            ) {
                val base = LocalDensity.current
                val zoomFactor = UiZoom.factor(uiZoomPercent)
                // Only density is multiplied, and the user's fontScale is kept. Text still grows,
                // because sp converts through density too. For example, a base density of 2.0 and
                // a factor of 1.25 give 2.5 px per dp, so a 48.dp row becomes 120 px instead of 96
                // px.
                val zoomedDensity = Density(
                    density = base.density * zoomFactor,
                    fontScale = base.fontScale,
                )
                CompositionLocalProvider(
                    LocalDensity provides zoomedDensity,
                ) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(OwnTVTheme.colors.background),
                ) {
                    // Sign-in gate until authentication is ready.
                    if (authState != AuthViewModel.AuthState.Ready) {
                        // Any state other than Ready shows the gate, including error states, and
                        // each callback goes straight to the auth view model.
                        ZeeAuthGate(
                            state = authState,
                            onSignIn = authVm::signIn,
                            onClearError = authVm::backToLogin,
                            onRetry = authVm::retry,
                            modifier = Modifier.fillMaxSize(),
                        )
                    } else {
                        // Copied into a local val because a delegated property cannot be
                        // smart-cast after the null check.
                        val profileId = activeProfileId
                        // The shell is shown only once a valid profile is active.
                        if (profileId != null && profileId >= 0L) {
                            // If the id is null or negative, the Box shows only the themed
                            // background. onUiZoomPreview writes the percent back to the view
                            // model, which feeds uiZoomPercent and rescales density on the next
                            // recomposition. onExitApp finishes the activity, which then passes
                            // through onStop.
                            OwnTVShell(
                                selectedSection = selectedSection,
                                onSectionSelected = shellVm::selectSection,
                                activeTheme = themeMode,
                                uiZoomPercent = uiZoomPercent,
                                onUiZoomPreview = shellVm::setUiZoomPercent,
                                selectedAvatarId = selectedAvatarId,
                                onAvatarSelected = shellVm::selectAvatar,
                                selectedProfileName = selectedProfileName,
                                sourceSummary = sourceSummary,
                                offlineBannerVisible = !isOnline,
                                onExitApp = { finish() },
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                    }
                }
                }
            }
        }
    }
}
