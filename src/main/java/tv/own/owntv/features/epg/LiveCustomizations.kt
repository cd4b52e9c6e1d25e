package tv.own.owntv.features.epg

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.model.MediaType

internal suspend fun FlowCollector<SectionCustomizations>.liveCustomizations(
    model: EpgViewModel,
    profileId: Long,
) {
    // A negative profile id has no customize scope, so empty customizations are emitted.
    if (profileId < 0L) { emit(SectionCustomizations()); return }
    // Emits every update for the profile's live section until that flow completes.
    emitAll(model.customize.observe(profileId, MediaType.LIVE))
}
