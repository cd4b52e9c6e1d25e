/*
 * Settings page for customizing categories. It shows a section picker over Live TV, Movies and
 * Series, then one editable row per category that the view model lists for that section. The
 * screen only reads section and rows from CustomizeViewModel and sends select, setHidden and
 * rename back. Each change therefore appears when the view model's rows flow emits again.
 */
package tv.own.owntv.features.customize

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import org.koin.compose.viewmodel.koinViewModel
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.features.settings.ChoiceRow
import tv.own.owntv.features.settings.SettingsSubPage
import tv.own.owntv.ui.components.OwnTVButton
import tv.own.owntv.ui.components.OwnTVButtonStyle
import tv.own.owntv.ui.theme.OwnTVTheme
import tv.own.owntv.ui.theme.zeePillShape

/**
 * mapOf keeps insertion order, so the picker lists Live TV, Movies, Series. The values are the
 * labels passed to ChoiceRow.
 */
private val sections = mapOf(MediaType.LIVE to "Live TV", MediaType.MOVIE to "Movies", MediaType.SERIES to "Series")

/** Settings page: hide, show and rename the categories of a section. */
@Composable
fun CustomizeCategoriesScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val vm: CustomizeViewModel = koinViewModel()
    val section by vm.section.collectAsStateWithLifecycle()
    val rows by vm.rows.collectAsStateWithLifecycle()
    BackHandler(onBack = onBack)
    SettingsSubPage("Customize categories", onBack, modifier) {
        // The options come from the map's own keys, so getValue always finds a label.
        ChoiceRow("Section", sections.keys.toList(), section, { sections.getValue(it) }, vm::select)
        // rows starts as an empty list, so this text shows until the first emission as well as for
        // a section with no categories.
        if (rows.isEmpty()) Text("No categories yet.", style = MaterialTheme.typography.bodyLarge, color = OwnTVTheme.colors.onSurfaceVariant)
        rows.forEach { row -> CategoryRow(vm, row) }
    }
}

/** The display name, Hide/Show, and a name field that Rename applies (blank: the original name). */
@Composable
private fun CategoryRow(vm: CustomizeViewModel, row: CustomizeCatRow) {
    val colors = OwnTVTheme.colors
    // Keyed on the row's key, so text typed for one category does not carry over to a different
    // category that takes this position.
    var name by remember(row.key) { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            row.displayName + if (row.renamed) " (${row.originalName})" else "",
            Modifier.width(260.dp), style = MaterialTheme.typography.bodyLarge,
            color = if (row.hidden) colors.onSurfaceVariant else colors.onSurface,
        )
        OwnTVButton(
            label = if (row.hidden) "Show" else "Hide",
            onClick = { vm.setHidden(row, !row.hidden) },
            style = OwnTVButtonStyle.SECONDARY,
        )
        BasicTextField(
            value = name,
            onValueChange = { name = it },
            singleLine = true,
            textStyle = MaterialTheme.typography.bodyLarge.copy(color = colors.onSurface),
            cursorBrush = SolidColor(colors.primary),
            modifier = Modifier.width(220.dp).clip(zeePillShape).background(colors.surfaceContainerLow).padding(horizontal = 16.dp, vertical = 10.dp),
        )
        // Sends the field as typed and then clears it. The view model trims the name, and a blank
        // name restores the original.
        OwnTVButton(label = "Rename", onClick = { vm.rename(row, name); name = "" }, style = OwnTVButtonStyle.SECONDARY)
    }
}
