package tv.own.owntv.features.live

import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity

internal class CatchupProgrammes(
    private val ch: ChannelEntity,
    private val model: LiveViewModel,
) {
    suspend operator fun invoke(): List<EpgProgrammeEntity> {
        if (!ch.catchup) return emptyList()

        // A customized EPG match overrides the channel's own EPG id. The key is trimmed and
        // lowercased, and a blank key yields an empty list.
        val epgKey = (model.custom.value.epgMatches[CustomizeKeys.channel(ch)] ?: ch.epgChannelId)
            ?.trim()
            ?.lowercase()
            ?.takeIf { it.isNotEmpty() }
            ?: return emptyList()

        val now = System.currentTimeMillis()
        // A catchupDays of zero or less still gives one day. For example, 3 days is 259,200,000
        // ms, which is then cut to two days.
        val windowMs = ch.catchupDays.coerceAtLeast(1) * 24L * 60L * 60L * 1000L
        // Look back at most two days
        val clampedWindowMs = windowMs.coerceAtMost(2L * 24L * 60L * 60L * 1000L)
        // Context sources and every stored EPG source are queried together, and duplicates are not
        // removed.
        val sourceIds = model.ctx.value.sourceIds + model.epgSourceStore.getAll().map { it.id }
        // End boundary +1h so the on-air show is fetched too; the start ≤ now
        // filter below then keeps only past and on-air rows.
        val past = model.epgDao
            .programmesForChannel(
                sourceIds,
                epgKey,
                now - clampedWindowMs,
                now + 3_600_000L,
            )
            .filter { it.startMs <= now } // past, including on-air current show (start ≤ now < end)
            .sortedWith(ProgrammeStartDescending())

        // Only the newest 80 programmes are kept.
        return past.take(80)
    }
}
