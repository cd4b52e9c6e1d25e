/*
 * Finds the guide channel that best fits a playlist channel name. prepare normalises each guide
 * channel once, from its display name or from its id when the name is blank. It indexes each one
 * by full text, by text without spaces and by each word. bestEpgMatchPrepared tries an exact
 * lookup first and otherwise scores only the candidates that share a word with the name. score
 * combines letter-pair overlap with word overlap.
 */
package tv.own.owntv.core.epg

import java.text.Normalizer

/** Matches playlist channel names to guide channels by normalised name. */
object EpgMatcher {

    data class Candidate(val epgChannelId: String, val displayName: String?)

    data class Result(val score: Double, val epgChannelId: String, val displayName: String?)

    /**
     * Built only by prepare; reuse one instance for many names, so that candidates are normalised
     * once.
     */
    class Prepared internal constructor(
        internal val items: List<Item>,
        internal val byNorm: Map<String, Item>,
        internal val byCompact: Map<String, Item>,
        internal val byToken: Map<String, List<Item>>,
    )

    internal class Item(val candidate: Candidate, val norm: Norm)

    /**
     * Derived views of an already normalised text; they are computed once at construction and read
     * by score.
     */
    internal class Norm(val text: String) {
        val tokens = text.split(' ').filter { it.isNotEmpty() }
        val compact = tokens.joinToString("")
        /**
         * Words holding a digit, so "sport 2" holds {"2"}; these tell numbered channels apart.
         */
        val numbers = tokens.filter { t -> t.any(Char::isDigit) }.toSet()
        /**
         * Example: "bbc one" has compact "bbcone", whose pairs bb, bc, co, on and ne are each
         * counted once.
         */
        val bigrams = compact.windowed(2).groupingBy { it }.eachCount()
    }

    /**
     * Matches whole words only, because of \b, so "hd" inside a longer word stays.
     */
    private val quality = Regex("\\b(hd|fhd|uhd|sd|hq|4k|8k|hevc|h264|h265|x265|1080[pi]?|720p|2160p|50fps|60fps|raw|backup|vip)\\b")
    /**
     * Removes one leading country code such as "[fr]", "(us)" or "uk:"; it runs on lowercased
     * text, so only lowercase letters are listed.
     */
    private val countryPrefix = Regex("^\\s*(\\[[a-z]{2,3}]|\\([a-z]{2,3}\\)|[a-z]{2,3}\\s*[:|])\\s*")
    /**
     * A dot suffix such as "bbcone.uk"; removed only when isId is set, so display names keep such
     * endings.
     */
    private val countrySuffix = Regex("\\.[a-z]{2,3}$")
    private val marks = Regex("\\p{M}+")
    private val nonAlphanumeric = Regex("[^\\p{L}\\p{N}]+")
    private val spaces = Regex("\\s+")

    /** Lowercase, accents, country prefix (`UK:`, `US |`, `[FR]`), quality tags and punctuation removed. */
    fun normalize(name: String, isId: Boolean = false): String {
        // NFD splits an accented letter into its base letter and a combining mark, and the marks
        // are then dropped, so "télé" becomes "tele".
        var s = Normalizer.normalize(name.lowercase().trim(), Normalizer.Form.NFD).replace(marks, "")
        if (isId) s = s.replace(countrySuffix, "")
        // & and + become words before punctuation is removed, so "A&E" and "A and E" normalise to
        // the same text.
        s = s.replace(countryPrefix, "").replace("&", " and ").replace("+", " plus")
        s = s.replace(nonAlphanumeric, " ")
        // Quality tags go after punctuation has become spaces, so "UK: BBC One HD" ends as "bbc
        // one".
        return s.replace(quality, " ").replace(spaces, " ").trim()
    }

    fun prepare(c: List<Candidate>): Prepared {
        // A candidate is named by its display name when that is present, otherwise by its id
        // normalised with isId; candidates that normalise to nothing are dropped.
        val items = c.map { Item(it, Norm(it.displayName?.takeIf(String::isNotBlank)?.let(::normalize) ?: normalize(it.epgChannelId, true))) }
            .filter { it.norm.compact.isNotEmpty() }
        val byToken = HashMap<String, MutableList<Item>>()
        // Each item is listed once per distinct word, so a repeated word does not add it twice.
        items.forEach { i -> i.norm.tokens.toSet().forEach { byToken.getOrPut(it) { ArrayList() } += i } }
        // associateBy keeps the last item for a duplicate key, so two guide channels with the same
        // normalised name resolve to the later one.
        return Prepared(items, items.associateBy { it.norm.text }, items.associateBy { it.norm.compact }, byToken)
    }

    /** Best candidate for [name] with its score in 0..1, or null when nothing scores 0.5. */
    fun bestEpgMatchPrepared(name: String, prepared: Prepared): Result? {
        // A name made only of stripped parts, such as "HD", gives null.
        val n = Norm(normalize(name))
        if (n.compact.isEmpty()) return null
        (prepared.byNorm[n.text] ?: prepared.byCompact[n.compact])?.let {
            // An exact text or compact hit returns at once; score gives 1.0 or 0.96 here, so these
            // hits always pass the 0.5 bar.
            return Result(score(n, it.norm), it.candidate.epgChannelId, it.candidate.displayName)
        }
        // Only candidates sharing a token are scored.
        val pool = n.tokens.flatMapTo(LinkedHashSet()) { prepared.byToken[it].orEmpty() }
        // An empty pool gives null; on equal scores, maxByOrNull keeps the first, in the order the
        // name's words and their items were met.
        val (best, s) = pool.map { it to score(n, it.norm) }.maxByOrNull { it.second } ?: return null
        // Fuzzy matches under 0.5 are rejected.
        return if (s < 0.5) null else Result(s, best.candidate.epgChannelId, best.candidate.displayName)
    }

    /** Bigram and token Dice coefficients; two different channel numbers cut the score. */
    internal fun score(a: Norm, b: Norm): Double {
        if (a.text == b.text) return 1.0
        if (a.compact == b.compact) return 0.96
        // Shared pairs counted with multiplicity: a pair counts as many times as it appears in
        // both texts.
        val common = a.bigrams.entries.sumOf { (k, v) -> minOf(v, b.bigrams[k] ?: 0) }
        // Dice on pairs is 2 × shared / all pairs; coerceAtLeast(1) avoids a division by zero when
        // both compacts are single characters and have no pairs.
        val bi = 2.0 * common / (a.bigrams.values.sum() + b.bigrams.values.sum()).coerceAtLeast(1)
        val ta = a.tokens.toSet()
        val tb = b.tokens.toSet()
        // Dice on distinct words; the divisor is above zero for the norms this object passes,
        // since each has a non-empty compact.
        val tok = 2.0 * ta.intersect(tb).size / (ta.size + tb.size)
        // Example: "bbc one" against "bbc two" shares 2 of 10 pairs (0.4) and 1 of 4 words (0.5),
        // so s = 0.24 + 0.2 = 0.44, below the 0.5 bar.
        val s = 0.6 * bi + 0.4 * tok
        // Different numbers on both sides, as in "sport 1" against "sport 2", keep 60%; otherwise
        // the cap of 0.95 keeps fuzzy scores below an exact compact hit (0.96).
        return if (a.numbers.isNotEmpty() && b.numbers.isNotEmpty() && a.numbers != b.numbers) s * 0.6 else s.coerceAtMost(0.95)
    }
}
