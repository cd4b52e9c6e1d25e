package tv.own.owntv.features.epg

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.model.MediaType

internal suspend fun FlowCollector<SectionCustomizations>.transformSpecial(
    model: EpgViewModel,
    id: Long,
) {
    // Negative playlist ids have no customize scope, so empty customizations are emitted.
    if (id < 0L) { emit(SectionCustomizations()); return }
    // Emits every update for the playlist's live section until that flow completes.
    emitAll(model.customize.observe(id, MediaType.LIVE))
}
