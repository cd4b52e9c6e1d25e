package tv.own.owntv.core.customize

/** Uma pasta de favoritos com seus itens. */
data class FavoriteFolder(
    val id: String,
    val name: String,
    val items: List<FolderItem>,
    val iconSpec: String? = null,
) {
    /** The rail's form: a folder shown by name and icon only, e.g. the synthetic "All" entry. */
    constructor(id: String, name: String, @Suppress("UNUSED_PARAMETER") order: Int, iconSpec: String?) : this(id, name, emptyList(), iconSpec)

    companion object {
        const val ALL_ID = "__all__"
    }
}
