/*
 * A search pill built for D-pad navigation. The caller owns the query text, and only the `editing`
 * flag lives here. The outer Box takes focus and clicks. The text field can only be focused while
 * `editing` is true. A click sets `editing`, and the LaunchedEffect then moves focus into the
 * field, which shows the keyboard. The IME search action or Back clears `editing` and sends focus
 * back to the pill. Losing focus in any other way also ends editing.
 */
package tv.own.owntv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import tv.own.owntv.ui.theme.OwnTVTheme
import tv.own.owntv.ui.theme.neonGlow
import tv.own.owntv.ui.theme.zeePillShape

@Composable
fun SearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "Search…",
) {
    val c = OwnTVTheme.colors
    // This source is shared with the pill's clickable, so `focused` tracks the pill's own focus,
    // not the text field's.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // This flag is held with remember, not rememberSaveable, so it resets to false whenever this
    // composable leaves and re-enters composition.
    var editing by remember { mutableStateOf(false) }
    // pillFoc is the return target after search or Back, and fieldFoc is the target when editing
    // starts. Every requestFocus call is wrapped in runCatching because it throws if the requester
    // isn't attached to a node yet.
    val pillFoc = remember { FocusRequester() }
    val fieldFoc = remember { FocusRequester() }
    // The keyboard controller can be null, so it is only used through a safe call.
    val keyboard = LocalSoftwareKeyboardController.current
    // Pill surface reflects both D-pad focus AND the in-field edit state so the
    // "active" look doesn't flip between the two.
    val active = focused || editing

    // Whenever we enter edit mode, pull focus into the field.
    LaunchedEffect(editing) { if (editing) runCatching { fieldFoc.requestFocus() } }

    // The border grows from 1dp to 2dp and switches to the primary colour when active. The
    // indication is null, so the active styling is the only visual feedback for focus and clicks.
    Box(
        modifier
            .height(48.dp)
            .neonGlow(c.primary, active, 10.dp)
            .clip(zeePillShape)
            .background(if (active) c.surfaceContainerHigh else c.surfaceContainerLowest)
            .border(
                if (active) 2.dp else 1.dp,
                if (active) c.primary else c.outlineVariant,
                zeePillShape,
            )
            .focusRequester(pillFoc)
            // Clicking the pill enters edit mode.
            .clickable(interactionSource = interaction, indication = null) { editing = true },
        contentAlignment = Alignment.CenterStart,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon tint follows the same `active` state as the pill surface.
            OwnTVIcon(OwnTVIcon.SEARCH,
                tint = if (active) c.primary else c.onSurfaceVariant,
                modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(10.dp))
            // Idle = !editing → canFocus false (focusProperties), so the D-pad
            // walks past the field. editing = true focuses it and shows the IME.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // The placeholder is drawn under the field in the same Box and shows only while
                // the query is empty, so it disappears with the first character.
                if (query.isEmpty()) {
                    Text(placeholder, color = c.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge)
                }
                // Edits go straight to onQueryChange and the field displays only the `query`
                // passed back in. If the caller doesn't update its state, typed text never
                // appears.
                BasicTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    readOnly = false,
                    singleLine = true,
                    textStyle = MaterialTheme.typography.bodyLarge.copy(color = c.onSurface),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = {
                        editing = false; runCatching { pillFoc.requestFocus() }
                    }),
                    cursorBrush = SolidColor(c.primary),
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(fieldFoc)
                        .focusProperties { canFocus = editing }
                        .onFocusChanged {
                            // The else branch covers focus leaving the field some other way, such
                            // as the D-pad moving off. Clearing `editing` makes the field
                            // unfocusable again.
                            if (it.isFocused) keyboard?.show()
                            // Losing focus ends edit mode.
                            else if (editing) editing = false
                        }
                        // Back while editing collapses, never bubbles to navigation.
                        .onPreviewKeyEvent { ev ->
                            when (ev.key) {
                                // Both the Back down and up events return true and are consumed,
                                // but only the up event acts. For example, on the up event
                                // `editing` becomes false and the pill takes focus. The field's
                                // focus loss then finds `editing` already false and changes
                                // nothing.
                                Key.Back -> { if (ev.type == KeyEventType.KeyUp) { editing = false; runCatching { pillFoc.requestFocus() } }; true }
                                else -> false
                            }
                        },
                )
            }
        }
    }
}
