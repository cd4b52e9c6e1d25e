package tv.own.owntv.features.customize

/** Customize row for one category: its names plus hidden/renamed state. */
data class CustomizeCatRow(
    val key: String,
    val originalName: String,
    val displayName: String,
    val hidden: Boolean,
    val renamed: Boolean,
)
