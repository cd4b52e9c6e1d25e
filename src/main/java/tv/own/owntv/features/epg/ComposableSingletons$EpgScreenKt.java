/*
 * Supplies one shared composable lambda that draws the guide's loading indicator inside a
 * column-scoped box. It is built once in a static field from loadingContent and handed out by
 * getLoadingLambda, so callers share that single instance.
 */
package tv.own.owntv.features.epg;

import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

import tv.own.owntv.ui.components.StateViewsKt;

public final class ComposableSingletons$EpgScreenKt {
    /**
     * Single instance through which the lambda getter is reached.
     */
    public static final ComposableSingletons$EpgScreenKt INSTANCE = new ComposableSingletons$EpgScreenKt();

    // Content of the centered box shown while the guide is loading.
    private static Function3<ColumnScope, Composer, Integer, Unit> loadingLambda = (Function3) ComposableLambdaKt.composableLambdaInstance(1188252858,
            false,
            (Function3<ColumnScope, Composer, Integer, Unit>) ComposableSingletons$EpgScreenKt::loadingContent);

    static final Unit loadingContent(ColumnScope columnScope, Composer composer, int changed) {
        Intrinsics.checkNotNullParameter(columnScope, "$this$CenterBox");
        ComposerKt.sourceInformation(composer, "C275@14755L40:EpgScreen.kt#ms3k0r");
        // When changed masked with 0x11 equals 16, for example changed = 16, nothing needs
        // redrawing and the composer may jump to the group end instead of rebuilding the
        // indicator.
        if (composer.shouldExecute((changed & 0x11) != 16, changed & 1)) {
            // Tracing uses the same key as the lambda registration and runs only while a trace is
            // active.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1188252858, changed, -1,
                        "tv.own.owntv.features.epg.ComposableSingletons$EpgScreenKt.lambda$1188252858.<anonymous> (EpgScreen.kt:275)");
            }
            StateViewsKt.LoadingState("Loading guide\u2026", null, composer, 6, 2);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    public final Function3<ColumnScope, Composer, Integer, Unit> getLoadingLambda() {
        return loadingLambda;
    }
}
