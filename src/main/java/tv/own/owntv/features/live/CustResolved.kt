/*
 * Pairs section customizations with an id set as a CustState.
 */
package tv.own.owntv.features.live

import tv.own.owntv.core.customize.SectionCustomizations

internal fun custResolved(customizations: SectionCustomizations, set: Set<Long>) =
    LiveViewModel.CustState(customizations, set)
