/*
 * Shows the player settings and writes each change straight back to SettingsRepository. Every row
 * reads its value from a repository flow, collected as lifecycle-aware Compose state. Its click
 * handler launches a coroutine that stores a new value. The row only shows that value once the
 * flow emits the next DataStore snapshot. SettingsSubPage supplies the scrolling page, the back
 * button and the title, and the rows follow below them.
 */
package tv.own.owntv.features.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import tv.own.owntv.features.settings.data.SettingsRepository
import tv.own.owntv.player.ZoomMode
import tv.own.owntv.ui.components.FocusableSurface
import tv.own.owntv.ui.theme.Dimens
import tv.own.owntv.ui.theme.OwnTVTheme
import kotlin.math.roundToInt

// "" lets mpv pick; the others are ISO 639-2 codes as track tags carry them.
private val LANGUAGES = listOf("", "eng", "deu", "fra", "spa", "ita", "ara", "tur")

/** The settings the player reads; each change is saved at once. */
@Composable
fun VideoPlayerSettingsScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val settings: SettingsRepository = koinInject()
    val scope = rememberCoroutineScope()
    // Launches each write in the composition's coroutine scope, so a write still running is
    // cancelled if the screen leaves composition; the screen never waits on a write.
    fun save(block: suspend SettingsRepository.() -> Unit) { scope.launch { settings.block() } }
    // Each initial value here is shown only until its flow's first emission, and the stored value
    // then replaces it.
    val hw by settings.hwDecoding.collectAsStateWithLifecycle(true)
    val hdr by settings.hdrEnabled.collectAsStateWithLifecycle(true)
    val audioLang by settings.preferredAudioLang.collectAsStateWithLifecycle("")
    val subLang by settings.preferredSubLang.collectAsStateWithLifecycle("")
    val subScale by settings.subtitleScale.collectAsStateWithLifecycle(1f)
    val audioDelay by settings.audioDelayMs.collectAsStateWithLifecycle(0)
    val surround by settings.surroundSound.collectAsStateWithLifecycle(true)
    val zoom by settings.defaultZoom.collectAsStateWithLifecycle("FIT")
    val autoNext by settings.autoPlayNext.collectAsStateWithLifecycle(true)
    val preview by settings.livePreviewEnabled.collectAsStateWithLifecycle(true)
    val previewAudio by settings.livePreviewAudio.collectAsStateWithLifecycle(false)
    // Subtitle scale is handled in whole tenths, so any stored float snaps to the nearest 0.1
    // step: 1.25f gives 12.5, rounds to 13 and shows "130%".
    val scaleTenths = (subScale * 10).roundToInt()

    // Hardware Back calls the same onBack as the on-screen back button.
    BackHandler(onBack = onBack)
    SettingsSubPage("Video player", onBack, modifier) {
        // Each toggle writes the negation of the value now shown; two presses before the flow
        // re-emits write the same value twice rather than toggling back.
        SettingRow("Hardware decoding", onOff(hw)) { save { setHwDecoding(!hw) } }
        SettingRow("HDR", onOff(hdr)) { save { setHdrEnabled(!hdr) } }
        // The empty code displays as "Auto"; others display upper-cased, so "eng" shows as "ENG".
        ChoiceRow("Audio language", LANGUAGES, audioLang, { it.uppercase().ifEmpty { "Auto" } }) { save { setPreferredAudioLang(it) } }
        ChoiceRow("Subtitle language", LANGUAGES, subLang, { it.uppercase().ifEmpty { "Auto" } }) { save { setPreferredSubLang(it) } }
        // Steps one tenth at a time, limited to 5..30 tenths (50%–300%): from 13, minus stores
        // 1.2f; at 30, plus stores 3.0f again.
        StepperRow(
            "Subtitle size", "${scaleTenths * 10}%",
            { save { setSubtitleScale((scaleTenths - 1).coerceAtLeast(5) / 10f) } },
            { save { setSubtitleScale((scaleTenths + 1).coerceAtMost(30) / 10f) } },
        )
        // Steps by 50 ms with no lower or upper bound, so the delay can go negative: 0 then minus
        // stores -50.
        StepperRow("Audio delay", "$audioDelay ms", { save { setAudioDelayMs(audioDelay - 50) } }, { save { setAudioDelayMs(audioDelay + 50) } })
        SettingRow("Surround sound", onOff(surround)) { save { setSurroundSound(!surround) } }
        // Options are the ZoomMode entry names as plain strings, and the chosen name is stored as
        // a string.
        ChoiceRow("Default zoom", ZoomMode.entries.map { it.name }, zoom, { it.pretty() }) { save { setDefaultZoom(it) } }
        SettingRow("Auto-play next episode", onOff(autoNext)) { save { setAutoPlayNext(!autoNext) } }
        SettingRow("Live preview", onOff(preview)) { save { setLivePreviewEnabled(!preview) } }
        SettingRow("Preview audio", onOff(previewAudio)) { save { setLivePreviewAudio(!previewAudio) } }
    }
}

private fun onOff(v: Boolean) = if (v) "On" else "Off"

/** A settings page under Settings: a scrolling column headed by the back button and [title]. */
@Composable
internal fun SettingsSubPage(title: String, onBack: () -> Unit, modifier: Modifier, content: @Composable ColumnScope.() -> Unit) = Column(
    modifier.fillMaxSize().verticalScroll(rememberScrollState())
        .padding(horizontal = Dimens.screenPaddingH, vertical = Dimens.screenPaddingV),
    verticalArrangement = Arrangement.spacedBy(10.dp),
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        // A 44 dp circular back button; the semantics modifier gives it the spoken label "Back",
        // since the icon has no text.
        FocusableSurface(
            onClick = onBack,
            modifier = Modifier.size(44.dp).semantics { contentDescription = "Back" },
            shape = CircleShape,
            contentAlignment = Alignment.Center,
            content = VideoPlayerSettingsIcons.backIcon,
        )
        Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = OwnTVTheme.colors.onSurface)
    }
    // Page rows come after the header row and share the column's 10 dp spacing.
    content()
}
