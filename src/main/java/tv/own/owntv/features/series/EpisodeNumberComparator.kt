package tv.own.owntv.features.series

import tv.own.owntv.core.database.entity.EpisodeEntity

// Comparator for sorting episodes by episode number.
internal class EpisodeNumberComparator : Comparator<EpisodeEntity> {
    /**
     * Episodes with equal numbers compare as equal, so a stable sort keeps their input order.
     */
    override fun compare(a: EpisodeEntity, b: EpisodeEntity): Int = a.episodeNumber.compareTo(b.episodeNumber)
}
