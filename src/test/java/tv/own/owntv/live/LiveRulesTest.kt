package tv.own.owntv.live

import java.util.TimeZone
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Test
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.epg.CatchupUrl
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.xtream.XtreamClient
import tv.own.owntv.features.live.abbreviate

/** Edge cases of the rail abbreviation and the M3U catch-up template. */
class LiveRulesTest {
    /**
     * The catchup argument becomes catchupSource, the template CatchupUrl reads.
     */
    private fun ch(id: Long, cat: Long?, catchup: String? = null) = ChannelEntity(
        id = id, sourceId = 1, categoryId = cat, name = "C$id", logoUrl = null, streamUrl = "http://h/live/$id.ts",
        epgChannelId = null, number = null, remoteId = "$id", catchupSource = catchup,
    )

    @Test fun abbreviation() {
        // Pairs in order: "BBC One HD" gives the initials BOH. A single word gives its first three
        // letters, SPO. Names with no letters or digits, "!!" and "", give "•". "a b c d" keeps
        // only three initials, ABC. " x-ray " is trimmed and keeps its hyphenated word whole, XRA.
        // "4Music" keeps its digit, 4MU.
        assertEquals(
            listOf("BOH", "SPO", "•", "•", "ABC", "XRA", "4MU"),
            listOf("BBC One HD", "sport", "!!", "", "a b c d", " x-ray ", "4Music").map(::abbreviate),
        )
    }

    @Test fun m3uCatchupFillsTheTemplateInTheCatchupTimeZone() {
        val m3u = SourceEntity(id = 1, profileId = 1, name = "m", type = SourceType.M3U, url = "http://h/get.php")
        val start = 1_704_164_640_000L // 2024-01-02 03:04 UTC
        // A 90-minute programme.
        val p = EpgProgrammeEntity(sourceId = 1, channelId = "k", startMs = start, stopMs = start + 90 * 60_000L, title = "t")
        // The time zone is fixed to UTC, so the expected strings don't depend on the machine's
        // zone.
        fun url(template: String?) = CatchupUrl.forSource(ch(1, null, template), p, m3u, TimeZone.getTimeZone("UTC"), XtreamClient(OkHttpClient()))
        // {duration:60} is filled with 90, the programme's length in minutes, not with the 60 in
        // the placeholder. {Y}-{m}-{d}:{H}-{M} gives the start in UTC.
        assertEquals("http://h/ts/90/2024-01-02:03-04/1.ts", url("http://h/ts/{duration:60}/{Y}-{m}-{d}:{H}-{M}/1.ts"))
        // A template starting with "?" is appended to the stream url. {utc} is the start in
        // seconds, 1704164640. ${end} is that plus 5400 (90 minutes), which gives 1704170040.
        assertEquals("http://h/live/1.ts?utc=1704164640&end=1704170040", url("?utc={utc}&end=\${end}"))
        // A blank template yields no catch-up url.
        assertEquals(null, url(" "))
    }
}
