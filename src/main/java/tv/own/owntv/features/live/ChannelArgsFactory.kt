/*
 * Packs the screen key, context, search query, sort mode and customization state into one
 * LiveViewModel.Args, with no changes to any value.
 */
package tv.own.owntv.features.live

import tv.own.owntv.features.settings.data.SettingsRepository

internal class ChannelArgsFactory {
    fun create(
        key: LiveKey,
        ctx: LiveViewModel.Ctx,
        query: String,
        sort: SettingsRepository.SortMode,
        state: LiveViewModel.CustState,
    ): LiveViewModel.Args = LiveViewModel.Args(key, ctx, query, sort, state)
}
