/*
 * Renders one clickable row of the catch-up programme list, invoked once per list index. The index
 * selects a programme from items. The row whose programme equals the first entry of progs gets the
 * shared firstFocus requester, so focus can be moved onto it. Clicking a row passes that row's
 * programme to onPick.
 */
package tv.own.owntv.features.live

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.ui.components.FocusableSurface
import tv.own.owntv.ui.theme.OwnTVColors
import tv.own.owntv.ui.theme.zeeButtonShape

/**
 * LazyColumn items content for the catch-up programme list.
 * The first programme of [progs] receives [firstFocus].
 */
class CatchupItemContent(
    private val items: List<EpgProgrammeEntity>,
    private val onPick: (EpgProgrammeEntity) -> Unit,
    private val progs: List<EpgProgrammeEntity>,
    private val firstFocus: FocusRequester,
    private val colors: OwnTVColors,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be within the bounds of items, or this lookup throws.
        val prog = items[index]
        // progs must not be empty, since first() throws on an empty list. The match uses equals,
        // so any item equal to that first programme also takes the requester.
        val itemMod = if (prog == progs.first()) Modifier
            .fillMaxWidth().focusRequester(firstFocus)
        else Modifier.fillMaxWidth()
        
        
        // The click lambda captures this row's programme, so each row reports its own entry.
        FocusableSurface(onClick = {
            onPick(prog)
        }, modifier = itemMod, shape = zeeButtonShape, contentAlignment = Alignment.CenterStart, content = {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Long titles are cut to one line with an ellipsis, which keeps every row the same
                // height.
                Text(text = prog.title, style = MaterialTheme.typography.titleMedium, color = colors.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The time label is built from both start and stop times in milliseconds.
                Text(text = formatCatchupTime(prog.startMs, prog.stopMs), style = MaterialTheme.typography.bodySmall, color = colors.onSurfaceVariant)
            }
        })
    }
}
