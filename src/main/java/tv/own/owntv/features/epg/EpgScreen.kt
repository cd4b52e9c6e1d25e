package tv.own.owntv.features.epg

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import org.koin.compose.viewmodel.koinViewModel

/*
 * ComposableSingletons$EpgScreenKt.java (committed) is the class the Compose compiler makes for
 * this file's capture-free composable lambdas; its one lambda is the "Loading guide…" box content.
 * This file calls that lambda through CenterBox and keeps every composable lambda of its own
 * capturing (the guide itself is in EpgGuide.kt), so the compiler makes no class of that name and
 * the Java file stays the only one.
 */

/** The shell's Guide section. */
@Composable
fun EpgScreen(onFullscreen: () -> Unit, onChildFocused: () -> Unit, modifier: Modifier = Modifier) {
    val vm = koinViewModel<EpgViewModel>()
    val state by vm.state.collectAsStateWithLifecycle()
    if (state.loading) {
        CenterBox(modifier, `ComposableSingletons$EpgScreenKt`.INSTANCE.getLoadingLambda())
    } else {
        EpgGuide(vm, state, onFullscreen, onChildFocused, modifier)
    }
}

@Composable
private fun CenterBox(modifier: Modifier, content: (ColumnScope, Composer, Int) -> Unit) {
    Column(modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
        content(this, currentComposer, 0)
    }
}
