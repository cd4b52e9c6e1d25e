package tv.own.owntv.features.movies

import androidx.compose.runtime.MutableState
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.features.settings.data.SettingsRepository

/**
 * Start a movie. In ASK mode with at least 10 s of saved progress, shows the resume prompt; in AUTO mode with
 * saved progress, resumes at the saved position; otherwise plays from the start.
 */
suspend fun startPlayback(
  vm: MovieViewModel,
  m: MovieEntity,
  onFullscreen: () -> Unit,
  resumeMode: SettingsRepository.ResumeMode,
  resumePrompt: MutableState<Pair<MovieEntity, Long>?>,
) {
  val pos = vm.savedPositionMs(m)
  when {
    // ASK prompts only from 10 000 ms on, so in ASK mode 9 s of progress plays from the start.
    resumeMode == SettingsRepository.ResumeMode.ASK && pos >= 10_000L -> resumePrompt.value =
      m to pos

    // AUTO resumes at any positive position, even 1 ms.
    resumeMode == SettingsRepository.ResumeMode.AUTO && pos > 0L -> {
      vm.play(m, pos); onFullscreen()
    }

    else -> {
      // This branch covers ASK below 10 s, a zero position, and every other mode.
      vm.play(m, 0L); onFullscreen()
    }
  }
}
