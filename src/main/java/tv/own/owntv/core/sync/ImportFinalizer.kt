package tv.own.owntv.core.sync

import tv.own.owntv.core.backup.UserDataResolver
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.entity.SourceEntity

/** What imported rows need before use: guide keys on the channels, then backup data that waited for them. */
class ImportFinalizer(private val channelDao: ChannelDao, private val userData: UserDataResolver) {
    suspend fun finalize(source: SourceEntity) {
        // The key CatchupProgrammes and the guide look programmes up by: the guide id trimmed and lowercased.
        fun key(id: String?) = id?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        val stale = channelDao.allForSources(listOf(source.id), Int.MAX_VALUE).filter { it.xmlTvKey != key(it.epgChannelId) }
        if (stale.isNotEmpty()) channelDao.upsertAll(stale.map { it.copy(xmlTvKey = key(it.epgChannelId)) })
        userData.resolvePending()
    }
}
