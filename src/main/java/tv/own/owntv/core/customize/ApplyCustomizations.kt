package tv.own.owntv.core.customize

import tv.own.owntv.core.database.entity.CategoryEntity

/** Drops hidden categories, orders by [SectionCustomizations.categoryKeyOrder] (the rest keep their order) and pairs each with its shown name. */
fun applyCustomizations(cats: List<CategoryEntity>, cust: SectionCustomizations): List<Pair<CategoryEntity, String>> {
    val rank = cust.categoryKeyOrder.withIndex().associate { it.value to it.index }
    return cats.map { CustomizeKeys.category(it) to it }
        .filter { (key, _) -> key !in cust.hiddenItems }
        .sortedBy { (key, _) -> rank[key] ?: Int.MAX_VALUE }
        .map { (key, cat) -> cat to (cust.itemNames[key] ?: cat.name) }
}

@JvmName("applyCustomizationsTo")
fun List<CategoryEntity>.applyCustomizations(cust: SectionCustomizations) = applyCustomizations(this, cust)
