/*
 * Draws one row of a lazy EPG channel list as a focusable surface showing the channel's name above
 * its EPG channel id, and clicking the row passes that channel to onPick. The row's channel is
 * read from items by index, but initial focus is decided by comparing it with the first element of
 * list. So list must not be empty, since first() throws on an empty list.
 */
package tv.own.owntv.features.live

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import tv.own.owntv.core.database.entity.EpgChannelEntity
import tv.own.owntv.ui.components.FocusableSurface
import tv.own.owntv.ui.theme.OwnTVColors
import tv.own.owntv.ui.theme.zeeButtonShape

public class EpgMatchItemContent(
    private val items: List<EpgChannelEntity>,
    private val onPick: (EpgChannelEntity) -> Unit,
    private val list: List<EpgChannelEntity>,
    private val firstItemFocus: FocusRequester,
    private val colors: OwnTVColors,
) {
    @Composable
    public fun LazyItemScope.Content(index: Int) {
        // The index must lie within items, or the lookup throws.
        val ch = items[index]
        // Keyed on onPick and ch, so the same click lambda is reused across recompositions until
        // either of them changes.
        val onPickCh = remember(onPick, ch) { { onPick(ch) } }
        // The first entry of the list receives the initial focus.
        val modifier =
            if (ch == list.first()) Modifier.fillMaxWidth().focusRequester(firstItemFocus)
            else Modifier.fillMaxWidth()
        FocusableSurface(
            onClick = onPickCh,
            modifier = modifier,
            contentAlignment = Alignment.CenterStart,
            shape = zeeButtonShape,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Falls back to the EPG id when displayName is null, so such a row shows the id on
                // both lines.
                val name = ch.displayName ?: ch.epgChannelId
                Text(
                    text = name,
                    style = MaterialTheme.typography.titleMedium,
                    color = colors.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Unlike the title, the id is cut to one line with no ellipsis.
                Text(
                    text = ch.epgChannelId,
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.onSurfaceVariant,
                    maxLines = 1,
                )
            }
        }
    }
}
