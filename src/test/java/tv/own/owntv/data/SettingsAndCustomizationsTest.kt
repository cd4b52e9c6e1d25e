/*
 * Checks two stores resolved from Koin. SettingsRepository turns stored strings in its DataStore
 * into enum settings. CustomizationStore keeps category edits separately for each profile and
 * section, and applyCustomizations applies those edits to a category list. The second test builds
 * customizations through the store's calls, reads them back once, and traces them through
 * applyCustomizations.
 */
package tv.own.owntv.data

import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.own.owntv.AppEnv
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.customize.applyCustomizations
import tv.own.owntv.core.database.entity.CategoryEntity
import tv.own.owntv.core.model.MediaType.LIVE
import tv.own.owntv.core.model.MediaType.MOVIE
import tv.own.owntv.features.settings.data.SettingsRepository
import tv.own.owntv.features.settings.data.SettingsRepository.*
import tv.own.owntv.ui.theme.AccentColor
import tv.own.owntv.ui.theme.ThemeMode

@RunWith(RobolectricTestRunner::class)
class SettingsAndCustomizationsTest {
    @get:Rule val env = AppEnv()

    @Test fun unknownStoredNameFallsBackToTheDefault() = runBlocking<Unit> {
        val s = koin<SettingsRepository>()
        // Writes a value no enum knows straight into the DataStore, bypassing the setters. Each
        // flow below must then fall back to its default rather than fail.
        s.dataStore.edit { p -> listOf(Keys.SORT_LIVE, Keys.SORT_MOVIES, Keys.SORT_GUIDE, Keys.RESUME_MODE, Keys.THEME_MODE, Keys.ACCENT, Keys.CATCHUP_TZ).forEach { p[it] = "GONE" } }
        assertEquals(
            listOf(SortMode.PLAYLIST, SortMode.ALPHA, GuideSort.LIVE_TV, ResumeMode.ASK, ThemeMode.AMOLED_DARK, AccentColor.ZEE, CatchupTimezone.MANUAL),
            listOf(s.sortLive, s.sortMovies, s.guideSort, s.resumeMode, s.themeMode, s.accent, s.catchupTimezone).map { it.first() },
        )
    }

    @Test fun customizationsComeBackForTheirProfileAndSectionOnly() = runBlocking<Unit> {
        val store = koin<CustomizationStore>()
        // The last call for "1:b" passes false, which undoes the hide before it.
        store.setHidden(1, LIVE, "1:a", true); store.setHidden(1, LIVE, "1:b", true); store.setHidden(1, LIVE, "1:b", false)
        store.rename(1, LIVE, "1:c", "Mine"); store.setCategoryOrder(1, LIVE, listOf("1:c", "1:b"))
        store.applyRemoteCategories(1, LIVE, listOf("1:b"), setOf("1:r"))
        // The second call's remote-hidden set "1:s" replaces the first call's "1:r". The user's
        // own hide of "1:a" stays.
        store.applyRemoteCategories(1, LIVE, listOf("1:b", "1:c"), setOf("1:s"))
        val cust = store.observe(1, LIVE).first()
        assertEquals(setOf("1:a", "1:s"), cust.hiddenCategories)
        // Another profile sees no customizations from profile 1.
        assertEquals(SectionCustomizations(), store.observe(2, LIVE).first())
        // Another section of the same profile sees none either.
        assertEquals(SectionCustomizations(), store.observe(1, MOVIE).first())
        // Remote ids a, c, d, b of source 1, so store keys such as "1:a" address these rows.
        val cats = listOf("a", "c", "d", "b").map { CategoryEntity(0, 1, LIVE, it, it.uppercase()) }
        // Expected B, Mine, D. a is hidden. c shows its new name. b and c follow the order "1:b",
        // "1:c" from the last applyRemoteCategories. d, absent from that order, comes after them.
        assertEquals(listOf("B", "Mine", "D"), cats.applyCustomizations(cust).map { it.second })
    }
}
