/*
 * Draws a top bar with a title, an optional plan badge and a notification button, and overlays an
 * inbox panel while that button is toggled on. ZeeTopBar collects the account and announcement
 * lists from AuthViewModel as lifecycle-aware state, counts the unread items, and keeps the
 * inbox's open flag in local remembered state. NotificationInbox renders the announcements and
 * hands the view model's mark-read callback down to each NotificationItem, which calls it with
 * that item's id. The bell toggle and the back key both close the panel by clearing the same flag.
 */
package tv.own.owntv.features.shell.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import org.koin.compose.viewmodel.koinViewModel
import tv.own.owntv.core.auth.RemoteNotification
import tv.own.owntv.features.auth.AuthViewModel
import tv.own.owntv.ui.components.FocusableSurface
import tv.own.owntv.ui.theme.Dimens
import tv.own.owntv.ui.theme.OwnTVColors
import tv.own.owntv.ui.theme.OwnTVTheme
import tv.own.owntv.ui.theme.glassPanel
import tv.own.owntv.ui.theme.zeeCardShape
import tv.own.owntv.ui.theme.zeePillShape
import tv.own.owntv.ui.theme.zeePink

@Composable
fun ZeeTopBar(title: String, modifier: Modifier = Modifier) {
    val colors = OwnTVTheme.colors
    // AuthViewModel supplies the plan name and the in-app inbox.
    val authVm = koinViewModel<AuthViewModel>()
    val account by authVm.account.collectAsStateWithLifecycle()
    val announcements by authVm.announcements.collectAsStateWithLifecycle()
    // This is recounted from the current list on every recomposition. For example, three
    // announcements with one already read gives 2, and any value above zero shows the dot.
    val unread = announcements.count { !it.isRead }
    // The flag lives only in this composition through remember, so it starts closed again whenever
    // the bar re-enters composition.
    var showInbox by remember { mutableStateOf(false) }

    // Wrapping the Row in a Box lets the inbox panel float over the bar and the content below it,
    // instead of taking space in the row layout.
    Box(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(Dimens.topBarHeight)
                .padding(horizontal = Dimens.screenPaddingH),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // With weight and fill = false, a long title shrinks and ellipsizes, while a short
            // title keeps only its own width and the spacer takes the rest.
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = colors.onSurface,
                modifier = Modifier.weight(1f, fill = false),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Push the utility cluster to the right.
            Spacer(Modifier.weight(1f))
            // The badge shows only when an account exists and its plan name has non-whitespace
            // text. A null account, a null plan or a blank plan all hide it.
            account?.planName?.takeIf { it.isNotBlank() }?.let { plan ->
                Row(
                    modifier = Modifier
                        .clip(zeePillShape)
                        .background(colors.surfaceContainerHigh)
                        .border(1.dp, colors.outlineVariant.copy(alpha = 0.4f), zeePillShape)
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = plan.uppercase(),
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Bold,
                        color = colors.primary,
                    )
                }
            }
            // Notification button — bell with an unread dot that opens the inbox popup.
            FocusableSurface(
                onClick = { showInbox = !showInbox },
                shape = CircleShape,
                scale = 1.1f,
                modifier = Modifier.size(40.dp),
                contentAlignment = Alignment.Center,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Text(text = "\uD83D\uDD14", fontSize = 16.sp)
                    if (unread > 0) {
                        // The test tag lets UI tests find the unread indicator.
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .size(8.dp)
                                .clip(CircleShape)
                                .background(zeePink)
                                .testTag("Unread")
                        )
                    }
                }
            }
        }

        // A second press on the bell flips the flag back to false, which removes the panel and its
        // back handler.
        if (showInbox) {
            // The panel is aligned to the Box's top end and pushed down by the bar height minus
            // 8dp. This overlaps the bar's lower edge slightly and lines the panel up with the
            // bar's right padding.
            NotificationInbox(
                items = announcements,
                onRead = authVm::markAnnouncementRead,
                onDismiss = { showInbox = false },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = Dimens.topBarHeight - 8.dp, end = Dimens.screenPaddingH),
            )
        }
    }
}

@Composable
private fun NotificationInbox(
    items: List<RemoteNotification>,
    onRead: (String) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = OwnTVTheme.colors
    // The handler exists only while the inbox is composed, so the back key closes the panel first
    // instead of reaching outer handlers.
    BackHandler { onDismiss() }
    Column(
        modifier = modifier
            .width(380.dp)
            .clip(zeeCardShape)
            .glassPanel(shape = zeeCardShape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = "Notifications",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = colors.onSurface,
        )
        // An empty list shows a message instead of an empty lazy list.
        if (items.isEmpty()) {
            Text(
                text = "You're all caught up.",
                style = MaterialTheme.typography.bodyMedium,
                color = colors.onSurfaceVariant,
            )
        } else {
            // The height is capped at 360dp, so a long inbox scrolls inside the panel instead of
            // growing down the screen.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Items are keyed by id, so each id must be unique within the list, because
                // LazyColumn rejects duplicate keys.
                items(items, key = { it.id }) { n ->
                    NotificationItem(n, onRead, colors)
                }
            }
        }
    }
}

/**
 * Clicking an already-read item does nothing, so onRead is called only for unread items. The
 * colors are passed in from the inbox instead of being read from the theme again.
 */
@Composable
private fun NotificationItem(n: RemoteNotification, onRead: (String) -> Unit, colors: OwnTVColors) {
    // Unread items show a bold title; clicking one marks it read.
    FocusableSurface(onClick = { if (!n.isRead) onRead(n.id) }, modifier = Modifier.fillMaxWidth(), shape = zeeCardShape) {
        Column(Modifier.padding(12.dp)) {
            // The title drops to normal weight once the announcement list reports this item as
            // read and recomposes.
            Text(n.title, style = MaterialTheme.typography.titleMedium, fontWeight = if (n.isRead) FontWeight.Normal else FontWeight.Bold, color = colors.onSurface)
            Text(n.message, style = MaterialTheme.typography.bodyMedium, color = colors.onSurfaceVariant)
        }
    }
}
