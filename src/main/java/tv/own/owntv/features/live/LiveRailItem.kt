/*
 * Describes one rail entry: its LiveKey, abbr text, title and an optional icon.
 */
package tv.own.owntv.features.live

import tv.own.owntv.ui.components.OwnTVIcon

data class LiveRailItem(
    val key: LiveKey,
    val abbr: String,
    val title: String,
    val icon: OwnTVIcon? = null
)
