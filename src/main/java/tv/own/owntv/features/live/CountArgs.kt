/*
 * Bundles a live key, context and id set into one Triple.
 */
package tv.own.owntv.features.live

internal fun countArgs(key: LiveKey, ctx: LiveViewModel.Ctx, set: Set<Long>) = Triple(key, ctx, set)
