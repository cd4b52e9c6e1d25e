package tv.own.owntv.features.live

private fun abbreviate(name: String): String {
    val sanitized = name.filter { it.isLetterOrDigit() || it == ' ' }.trim()
    val words = sanitized.split(' ').filter { it.isNotBlank() }
    // Example: "BBC One HD" gives "BOH", "sport" gives "SPO", "!!" gives "•".
    return when {
        words.isEmpty() -> "•"
        words.size == 1 -> words[0].take(3).uppercase()
        else -> words.take(3).joinToString("") { it.first().uppercase() }
    }
}
