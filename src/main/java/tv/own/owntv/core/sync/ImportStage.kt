package tv.own.owntv.core.sync

/** Import progress, one subclass per step; [label] is the line the progress screen shows. */
sealed class ImportStage(val label: String) {
    class Connecting : ImportStage("Connecting…")
    class Categories(count: Int) : ImportStage("Categories: $count")
    class Channels(count: Int) : ImportStage("Live channels: $count")
    class Movies(count: Int) : ImportStage("Movies: $count")
    class Series(count: Int) : ImportStage("Series: $count")
    class Finishing : ImportStage("Saving…")
}
