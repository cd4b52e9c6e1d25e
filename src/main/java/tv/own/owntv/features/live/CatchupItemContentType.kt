package tv.own.owntv.features.live

import tv.own.owntv.core.database.entity.EpgProgrammeEntity

/**
 * LazyColumn items content type adapter for the catch-up programme list.
 */
class CatchupItemContentType(private val contentType: Any?.() -> Any?, private val items: List<EpgProgrammeEntity>) : (Int) -> Any? {
    /**
     * An index outside items makes get throw. The item is passed to contentType as its receiver.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
