/*
 * Gives a new channel paging source on every call by delegating to LiveViewModel.pagingSource with
 * the key, context, query and sort captured at construction.
 */
package tv.own.owntv.features.live

import androidx.paging.PagingSource

import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.features.settings.data.SettingsRepository

internal class ChannelPagingSourceFactory(
    private val model: LiveViewModel,
    private val key: LiveKey,
    private val ctx: LiveViewModel.Ctx,
    private val query: String,
    private val sort: SettingsRepository.SortMode,
) : () -> PagingSource<Int, ChannelEntity> {
    override fun invoke(): PagingSource<Int, ChannelEntity> = model.pagingSource(key, ctx, query, sort)
}
