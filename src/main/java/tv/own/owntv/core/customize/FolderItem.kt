package tv.own.owntv.core.customize

import tv.own.owntv.core.model.MediaType

/** Um item dentro de uma pasta: tipo de mídia e id do item. */
data class FolderItem(val mediaType: MediaType, val itemId: Long)
