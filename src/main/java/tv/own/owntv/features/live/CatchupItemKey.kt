package tv.own.owntv.features.live

import tv.own.owntv.core.database.entity.EpgProgrammeEntity

/**
 * LazyColumn items key adapter for the catch-up programme list.
 */
class CatchupItemKey(private val key: Any?.() -> Any?, private val items: List<EpgProgrammeEntity>) : (Int) -> Any? {
    /**
     * An index outside items makes get throw. The item is passed to key as its receiver.
     */
    override operator fun invoke(index: Int): Any? = key(items[index])
}
