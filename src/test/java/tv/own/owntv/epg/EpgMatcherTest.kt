package tv.own.owntv.epg

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.own.owntv.core.epg.EpgMatcher
import tv.own.owntv.core.epg.EpgMatcher.Candidate

class EpgMatcherTest {
    private fun best(name: String, vararg c: Candidate) = EpgMatcher.bestEpgMatchPrepared(name, EpgMatcher.prepare(c.toList()))

    @Test fun normalisesNamesAndScoresInZeroToOne() {
        // Case, punctuation, accents, quality tags and country prefixes do not matter.
        listOf("bbc one", "BBC-One!", "BBC One FHD", "UK: BBC One HD", "[UK] BBC One 1080p", "US | BBC One", "BBC Oné").forEach {
            assertEquals(it, "bbc one", EpgMatcher.normalize(it))
        }
        val one = Candidate("bbc1.uk", "BBC One")
        assertEquals(1.0, best("uk: bbc one hd", one)!!.score, 0.0)
        // A guide channel without a name is matched by its id, country suffix dropped.
        assertEquals("bbcone.uk", best("BBC One", Candidate("bbcone.uk", null))!!.epgChannelId)
        // Different channel numbers do not match; the right number wins.
        assertNull(best("Sky Sports 1", Candidate("ss2", "Sky Sports 2")))
        assertEquals("ss1", best("Sky Sports 1 HD", Candidate("ss2", "Sky Sports 2"), Candidate("ss1", "Sky Sports 1"))!!.epgChannelId)
        // A near name scores below the auto-apply mark; an unrelated one is no match.
        val near = best("Jazz Lounge", Candidate("jl", "Jazz Lounge Radio"))!!.score
        assertTrue("$near", near in 0.5..0.92)
        assertNull(best("Racing Plus", one))
    }
}
