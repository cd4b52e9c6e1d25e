/*
 * Supplies the home dashboard with live library totals and a recently watched movie list, both
 * scoped to the active profile. The active profile id becomes a context of that profile's source
 * ids, and each public flow restarts from that context whenever it changes. A negative profile id
 * means no profile and yields zeros and an empty list. Every flow starts eagerly in the view-model
 * scope and collects until the scope is cleared.
 */
package tv.own.owntv.features.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.dao.SeriesDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.features.settings.data.SettingsRepository

class DashboardViewModel(
    private val movieDao: MovieDao,
    private val seriesDao: SeriesDao,
    private val channelDao: ChannelDao,
    private val sourceDao: SourceDao,
    private val settings: SettingsRepository,
) : ViewModel() {

    /** Source scope for the active profile. Reactive: emits whenever the
     *  active profile changes OR its source list changes (added/removed). */
    private data class Ctx(val profileId: Long, val sourceIds: List<Long>)

    /**
     * flatMapLatest cancels the previous profile's source observation when the id changes, so
     * stale source ids are never mixed in; the initial value is the no-profile context.
     */
    private val ctx: StateFlow<Ctx> =
        settings.activeProfileId.flatMapLatest { pid ->
            if (pid < 0) flowOf(Ctx(pid, emptyList()))
            else sourceDao.observeForProfile(pid).map { list ->
                Ctx(pid, list.map { it.id })
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, Ctx(-1L, emptyList()))

    /**
     * All-zero defaults double as the no-profile and not-yet-loaded value.
     */
    data class Counts(val live: Int = 0, val movies: Int = 0, val series: Int = 0, val favorites: Int = 0)

    /**
     * Library totals are filtered by source ids, while favorites are counted per profile id and
     * summed across kinds, so 3 channels, 2 movies and 1 series give 6; any single count change
     * re-emits the whole Counts.
     */
    val counts: StateFlow<Counts> = ctx.flatMapLatest { c ->
        if (c.profileId < 0) flowOf(Counts())
        else combine(
            channelDao.countAll(c.sourceIds),
            movieDao.countAll(c.sourceIds),
            seriesDao.countAll(c.sourceIds),
            combine(
                channelDao.countFavorites(c.profileId),
                movieDao.countFavorites(c.profileId),
                seriesDao.countFavorites(c.profileId),
            ) { ch, mv, sr -> ch + mv + sr },
        ) { ch, mv, sr, fv -> Counts(ch, mv, sr, fv) }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, Counts())

    /** The "Recently added" rail: up to 12 of the active profile's
     *  recently watched movies. */
    val recentlyWatched: StateFlow<List<MovieEntity>> = ctx.flatMapLatest { c ->
        if (c.profileId < 0) flowOf(emptyList())
        else movieDao.recentlyWatched(c.profileId, limit = 12)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
}
