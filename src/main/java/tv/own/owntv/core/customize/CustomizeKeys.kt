package tv.own.owntv.core.customize

import tv.own.owntv.core.database.entity.CategoryEntity
import tv.own.owntv.core.database.entity.ChannelEntity

/**
 * Chaves de categorias e canais no formato `sourceId:remoteId`, usando o nome
 * quando não há id remoto.
 */
object CustomizeKeys {

    /** Chave de uma categoria (canais e VOD). */
    fun category(category: CategoryEntity): String =
        "${category.sourceId}:${category.remoteId ?: category.name}"

    /** Chave de um canal. */
    fun channel(channel: ChannelEntity): String =
        "${channel.sourceId}:${channel.remoteId ?: channel.name}"
}
