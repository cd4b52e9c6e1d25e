/*
 * Holds the guide screen's UI state, with defaults describing a screen that is still loading.
 */
package tv.own.owntv.features.epg

import tv.own.owntv.core.database.entity.ChannelEntity

/**
 * Time fields start at 0L; loading starts true while refreshing starts false.
 */
data class EpgUiState(
    val channels: List<ChannelEntity> = emptyList(),
    val windowStart: Long = 0L,
    val windowEnd: Long = 0L,
    val now: Long = 0L,
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val message: String? = null,
    val isError: Boolean = false,
    val hasEpgSources: Boolean = true,
    val stats: String? = null,
    val catchupCount: Int = 0,
)
