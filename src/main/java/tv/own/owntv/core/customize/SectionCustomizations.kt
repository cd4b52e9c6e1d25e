package tv.own.owntv.core.customize

/**
 * One profile's customizations of one section. Keys are [CustomizeKeys] keys of channels and
 * categories alike. The folder-layout fields (folders .. useMono) are read by the live rail and
 * have no writer yet, so they keep their defaults.
 */
data class SectionCustomizations(
    /** Hidden channels and categories (value always true). */
    val hiddenItems: Map<String, Boolean> = emptyMap(),
    /** Renamed channels and categories. */
    val itemNames: Map<String, String> = emptyMap(),
    /** Category keys in the user's (or the account's) order; categories not listed follow. */
    val categoryKeyOrder: List<String> = emptyList(),
    /** Category keys the last account mirror hid, so the next one can show them again. */
    val remoteHidden: Set<String> = emptySet(),
    /** Channel key to guide channel id. */
    val epgMatches: Map<String, String> = emptyMap(),
    val folders: List<String> = emptyList(),
    val folderAssignments: Map<String, List<Long>> = emptyMap(),
    val hidden: Set<Long> = emptySet(),
    val foldInOneFolder: Boolean = false,
    val movedToFolder: List<Long> = emptyList(),
    val groupByFolder: Boolean = false,
    val categoryOrder: List<Long> = emptyList(),
    val useMono: Boolean = false,
) {
    val hiddenCategories: Set<String> get() = hiddenItems.keys
}
