package tv.own.owntv.features.home

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.features.shell.MainSection
import tv.own.owntv.ui.components.PosterCard

/** A recently watched movie on Home; clicking it opens Movies. */
@Composable
fun RecentlyAddedItem(movie: MovieEntity, onOpenSection: (MainSection) -> Unit) {
    PosterCard(
        imageUrl = movie.posterUrl,
        title = movie.name,
        rating = movie.rating,
        isFavorite = false,
        progressFraction = null,
        onFocus = {},
        onClick = { onOpenSection(MainSection.MOVIES) },
        modifier = Modifier.width(140.dp),
    )
}
