package tv.own.owntv.core.backup

import org.json.JSONObject

/**
 * Missing keys, JSON null and empty strings all come back as null.
 */
private fun JSONObject.optStringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }
