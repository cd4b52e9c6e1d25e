/*
 * Pulls the remote profile's preferences and writes them over one local profile's favorites,
 * category order and hidden categories, and favorite folders. `apply` fetches the profile, gathers
 * the profile's source ids, then runs the favorites, categories and folders steps in that order.
 * Each step matches remote content ids or category names against the local catalog of those
 * sources. Anything that doesn't match is dropped.
 */
package tv.own.owntv.core.auth

import kotlinx.coroutines.flow.first
import tv.own.owntv.core.content.ContentResolver
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.customize.FavoriteFolder
import tv.own.owntv.core.customize.FavoriteFolderStore
import tv.own.owntv.core.customize.FolderItem
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.FavoriteDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.FavoriteEntity
import tv.own.owntv.core.model.MediaType

/**
 * Puxa as preferências do perfil remoto (`auth.fetchProfile`) e as aplica ao perfil local,
 * traduzindo ids opacos em itens do catálogo local via [ContentResolver].
 */
class ProfileSync(
    private val auth: SupabaseAuth,
    private val sourceDao: SourceDao,
    private val resolver: ContentResolver,
    private val favoriteDao: FavoriteDao,
    private val categoryDao: CategoryDao,
    private val customize: CustomizationStore,
    private val folders: FavoriteFolderStore,
) {
    /**
     * Only these three media types get category settings, and each type's remote order is looked
     * up by its `name`.
     */
    private val sections = listOf(MediaType.LIVE, MediaType.MOVIE, MediaType.SERIES)

    suspend fun apply(session: ZeeSession?, profileId: Long) {
        // A negative profile id returns before any remote call.
        if (profileId < 0L) return
        val profile = auth.fetchProfile(session) ?: return
        // `first()` takes the current snapshot of the sources flow instead of collecting it.
        val sourceIds = sourceDao.observeForProfile(profileId).first().map { it.id }
        if (sourceIds.isEmpty()) return // sem fontes não há catálogo local contra o qual resolver

        applyFavorites(profileId, sourceIds, profile.favorites)
        applyCategories(profileId, sourceIds, profile)
        applyFolders(profileId, sourceIds, profile)
    }

    private suspend fun applyFavorites(profileId: Long, sourceIds: List<Long>, webIds: List<String>) {
        // Local favorites are cleared first, so the remote list replaces them. If no remote id
        // resolves, the profile ends with no favorites.
        favoriteDao.clearForProfile(profileId)
        for (id in webIds) {
            val ref = resolver.resolve(id, sourceIds) ?: continue
            favoriteDao.add(FavoriteEntity(profileId = profileId, mediaType = ref.mediaType, itemId = ref.itemId))
        }
    }

    private suspend fun applyCategories(profileId: Long, sourceIds: List<Long>, profile: RemoteProfile) {
        for (type in sections) {
            val cats = categoryDao.observe(sourceIds, type).first()
            // If two categories share a name, `associateBy` keeps the last one.
            val byName = cats.associateBy { it.name }
            // For example, a remote order of "Sports", "News" where only "News" exists locally
            // yields just the key for "News".
            val order = profile.categoryOrder[type.name].orEmpty().mapNotNull { byName[it]?.let(CustomizeKeys::category) }
            // The hidden list isn't split by type, so the same names are matched against each
            // type's categories.
            val hidden = profile.hiddenCategories.mapNotNull { byName[it]?.let(CustomizeKeys::category) }.toSet()
            customize.applyRemoteCategories(profileId, type, order, hidden)
        }
    }

    /** Resolve cada pasta da web (ids -> itens locais) e substitui a coleção de pastas do perfil. */
    private suspend fun applyFolders(profileId: Long, sourceIds: List<Long>, profile: RemoteProfile) {
        val resolved = profile.folders.map { rf ->
            FavoriteFolder(
                id = rf.id,
                name = rf.name,
                items = rf.contentIds.mapNotNull { webId ->
                    resolver.resolve(webId, sourceIds)?.let { FolderItem(it.mediaType, it.itemId) }
                },
            )
        }.filter { it.items.isNotEmpty() } // descarta pastas sem nenhum item resolvido localmente
        // Folders keep their remote id and name, and the resolved list replaces the profile's
        // whole folder collection.
        folders.replace(profileId, resolved)
    }
}
