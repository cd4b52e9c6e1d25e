package tv.own.owntv.core.sync

import tv.own.owntv.core.backup.UserDataResolver
import tv.own.owntv.core.database.entity.SourceEntity

/**
 * What imported rows need before use: backup data that waited for them. (Channels carry their guide key from the
 * sync already: ChannelEntity derives xmlTvKey from epgChannelId.)
 */
class ImportFinalizer(private val userData: UserDataResolver) {
    suspend fun finalize(source: SourceEntity) {
        userData.resolvePending()
    }
}
