package tv.own.owntv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import kotlin.math.abs
import org.junit.rules.ExternalResource
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import tv.own.owntv.stubs.AccountServiceStub
import tv.own.owntv.stubs.IptvProviderStub

/**
 * Starts the stand-in servers of stubs/ on 127.0.0.1 and points the app's account-service setting
 * (the `owntv.account.url` property) at the account stand-in.
 */
object TestEnv {
    val iptv: IptvProviderStub by lazy { IptvProviderStub().start() }
    private var current: AccountServiceStub? = null
    val account: AccountServiceStub get() = start()

    fun start(): AccountServiceStub = current ?: AccountServiceStub().start(iptv.url).also {
        current = it
        System.setProperty("owntv.account.url", it.url)
    }

    /** Robolectric keeps one JVM: the DataStore delegates outlive a test, so their data is emptied. */
    fun reset() {
        stopKoin()
        val context = ApplicationProvider.getApplicationContext<Context>()
        listOf(
            "core.auth.AuthStoreKt", "features.settings.data.SettingsRepositoryKt", "core.backup.UserDataResolverKt",
            "core.customize.CustomizationStoreKt", "core.customize.FavoriteFolderStoreKt",
        ).flatMap { Class.forName("tv.own.owntv.$it").declaredMethods.toList() }
            .filter { it.parameterTypes.contentEquals(arrayOf(Context::class.java)) && DataStore::class.java.isAssignableFrom(it.returnType) }
            .forEach { m ->
                m.isAccessible = true
                // Cleared on another thread while the main looper keeps running: an edit still queued by a caller on
                // the main thread runs there, so blocking main here could wait for ever.
                @Suppress("UNCHECKED_CAST")
                val clear = thread { runBlocking { (m.invoke(null, context) as DataStore<Preferences>).edit { it.clear() } } }
                while (clear.isAlive) { shadowOf(Looper.getMainLooper()).idle(); clear.join(5) }
            }
        current?.stop()
        current = null
    }
}

/** Outermost rule of an app test: stand-ins up before the activity starts, a clean app after it. */
class AppEnv : ExternalResource() {
    override fun before() {
        // Under native graphics, the graphics runtime's buffer and decoder paths must first run on the main thread, not
        // in Coil's decoder thread (first run there, their JNI lookups can abort the JVM: "Class not found: java/nio/FloatBuffer").
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) == GraphicsMode.Mode.NATIVE) {
            val bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
            val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.allocateDirect(png.size).put(png).flip()))
            bitmap.copyPixelsToBuffer(ByteBuffer.allocateDirect(bitmap.byteCount))
            bitmap.copyPixelsToBuffer(ByteBuffer.allocate(bitmap.byteCount))
            BitmapFactory.decodeStream(png.inputStream())
        }
        TestEnv.start()
    }
    override fun after() = TestEnv.reset()
}

fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 20_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Types the credentials into the sign-in gate and submits them. */
fun ComposeTestRule.signIn(email: String = "demo@owntv.test", password: String = "demo1234") {
    waitForText("Sign in")
    onNodeWithTag("Email").performTextInput(email)
    onNodeWithTag("Password").performTextInput(password)
    onNodeWithText("Sign in").performClick()
}

/** Signs in with the account set paid (test code only) and waits for the shell's Home. */
fun ComposeTestRule.enterShell(email: String = "demo@owntv.test") {
    TestEnv.account.account(email).paid = true
    signIn(email)
    waitForText("Live TV", 60_000)
}

/** Opens Settings › Customize categories on [section] (its chip, after the shell's tab of that name), runs [edits], then goes back. */
fun ComposeTestRule.customizeCategories(section: String, edits: CategoryRows.() -> Unit) {
    onNode(hasText("Settings") and hasClickAction()).performClick()
    waitForText("at start") // the sources' rows arrive above MORE: a click on a row that moves is lost
    onNode(hasText("Customize categories") and hasClickAction()).performScrollTo().performClick()
    onAllNodes(hasText(section) and hasClickAction()).onLast().performClick()
    CategoryRows(this).edits()
    onNode(hasContentDescription("Back") and hasClickAction()).performClick()
}

/** The customize page's rows, each found by its category name. */
class CategoryRows(private val rule: ComposeTestRule) {
    /** The node matching [m] in [category]'s row (same line as the row's name). */
    private fun inRow(category: String, m: SemanticsMatcher): SemanticsNodeInteraction {
        val label = hasText(category, substring = true) and !hasClickAction()
        rule.waitUntil(10_000) { rule.onAllNodes(label).fetchSemanticsNodes().isNotEmpty() }
        val y = rule.onAllNodes(label).onFirst().performScrollTo().fetchSemanticsNode().boundsInRoot.center.y
        val all = rule.onAllNodes(m)
        return all[all.fetchSemanticsNodes().indexOfFirst { abs(it.boundsInRoot.center.y - y) < 4f }]
    }
    fun hide(category: String, hidden: Boolean = true) = inRow(category, hasText(if (hidden) "Hide" else "Show") and hasClickAction()).performClick()
    /** A blank [name] restores the original. */
    fun rename(category: String, name: String) {
        inRow(category, hasSetTextAction()).performTextReplacement(name)
        inRow(category, hasText("Rename") and hasClickAction()).performClick()
    }
}
