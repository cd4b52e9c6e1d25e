package tv.own.owntv.core.customize

/** Uma pasta de favoritos com seus itens. */
data class FavoriteFolder(
    val id: String,
    val name: String,
    val items: List<FolderItem>,
)
