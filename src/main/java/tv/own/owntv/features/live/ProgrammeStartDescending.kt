package tv.own.owntv.features.live

import java.util.Comparator

import tv.own.owntv.core.database.entity.EpgProgrammeEntity

/** Newest-first ordering for past programmes (replay list). */
internal class ProgrammeStartDescending : Comparator<EpgProgrammeEntity> {
    /**
     * Arguments are swapped (b before a) so later starts sort first.
     */
    override fun compare(a: EpgProgrammeEntity, b: EpgProgrammeEntity) =
        compareValues(b.startMs, a.startMs)
}
