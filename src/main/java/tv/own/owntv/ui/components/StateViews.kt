/*
 * Shows a loading message as padded body text in the theme's secondary text tone, with padding
 * added onto any modifier the caller passes.
 */
package tv.own.owntv.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import tv.own.owntv.ui.theme.OwnTVTheme

// Exactly two parameters: features/epg/ComposableSingletons$EpgScreenKt.java calls
// StateViewsKt.LoadingState(String, Modifier, Composer, int, int).
@Composable
fun LoadingState(message: String, modifier: Modifier = Modifier) {
    // The 16 dp padding is chained after the caller's modifier, so it sits inside any size or
    // alignment the caller sets.
    Text(message, modifier.padding(16.dp), color = OwnTVTheme.colors.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
}
